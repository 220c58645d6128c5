package org.caltarex.sdk.client

import java.math.BigDecimal

/**
 * Abstraction for all transaction types. Tx are final if blockHash is set.
 */
sealed class BaseTx {
    abstract val hash: String
    abstract val timestamp: Long
    abstract val fee: BigDecimal
    abstract val senderAddress: String
    abstract val senderSignature: String
    abstract val senderPublicKey: String
    abstract val blockHash: String?

    /** `true` when included in a block, `blockHash != null`. */
    val isFinal: Boolean get() = blockHash != null
}
