package org.caltarex.sdk.client

/**
 * The chain rejected a transaction.
 *
 * [type] is [rawType], or "UNKNOWN" when no type was given.
 */
open class TxRejectedException(
    message: String,
    val rawType: String?,
    val transport: Transport,
    val httpStatus: Int? = null,
    val rpcCode: Int? = null,
) : CaltarexException(message) {
    val type: String
        get() = rawType ?: "UNKNOWN"
}
