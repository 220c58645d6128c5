package org.caltarex.sdk.client

/**
 * Abstraction for all blocks. Base properties included
 */
sealed class BaseBlock {
    abstract val timestamp: Long
    abstract val height: Long
    abstract val previousHash: String
    abstract val hash: String
    abstract val signature: String
    abstract val publicKey: String
}
