@file:JvmName("CaltarexRpcKt")

package org.caltarex.sdk.rpc

import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
