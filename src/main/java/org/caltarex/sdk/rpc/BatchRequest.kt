package org.caltarex.sdk.rpc

/** A single call within a batched JSON-RPC request. */
data class BatchRequest @JvmOverloads constructor(val method: String, val params: Any? = null)
