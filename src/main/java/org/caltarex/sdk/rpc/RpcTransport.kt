package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement

/** Performs a single RPC call by method name and returns its result. */
interface RpcTransport {
    fun call(method: String, params: Any? = null): JsonElement?
}
