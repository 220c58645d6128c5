package org.caltarex.sdk.client

import org.caltarex.sdk.rpc.TxView

/**
 * Thrown when a transaction did not reach a final status before the deadline.
 * [hash] is the transaction and [last] the last observed view, if any.
 */
class FinalityTimeoutException(
    val hash: String,
    val last: TxView?,
) : CaltarexException(
    "transaction $hash not final within the deadline (last status: ${last?.status?.wireName ?: "unknown"})",
)
