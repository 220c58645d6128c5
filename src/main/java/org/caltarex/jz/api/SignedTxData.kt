package org.caltarex.jz.api

import kotlinx.serialization.json.JsonObject

/** A signed transaction: its [hash], the signed [body], and the REST [restPath]. */
data class SignedTxData(val hash: String, val body: JsonObject, val restPath: String)
