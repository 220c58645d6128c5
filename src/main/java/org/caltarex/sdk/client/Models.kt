package org.caltarex.sdk.client

import java.math.BigDecimal

import kotlinx.serialization.json.JsonElement

/** Reads an optional decimal amount field. */
fun optDecOf(e: JsonElement?): BigDecimal? = JsonUtil.optDec(e)

/** Reads a boolean flag field. */
fun boolOf(e: JsonElement?): Boolean = JsonUtil.bool(e)
