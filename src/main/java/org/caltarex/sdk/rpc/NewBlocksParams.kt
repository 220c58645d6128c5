package org.caltarex.sdk.rpc

/** Optional params for new-block subscriptions. */
data class NewBlocksParams @JvmOverloads constructor(
    val fromHeight: Long? = null,
    val includeTransactions: Boolean = false,
) {
    /** Params object for the request. */
    internal fun toMap(): Map<String, Any> = buildMap {
        fromHeight?.let { put("fromHeight", it) }
        put("includeTransactions", includeTransactions)
    }
}
