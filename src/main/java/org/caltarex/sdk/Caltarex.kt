package org.caltarex.sdk

/**
 * Caltarex network + currency constants.
 *
 * JNZ uses exactly 8 decimal places. The smallest transferable amount is 0.1 JNZ
 * and the minimum fee is 0.01 JNZ.
 */
object Caltarex {
    /** Network id. */
    const val NETWORK_ID = "caltarex"

    const val DECIMALS = 8
    const val TICKER = "JNZ"

    /** Minimum fee, JNZ. */
    const val MIN_FEE = "0.01"

    /** Smallest transferable amount, JNZ. */
    const val MIN_TRANSFER = "0.1"

    /** Maximum memo size, bytes. */
    const val MAX_MEMO_BYTES = 256

    /** Validator economics (informational). */
    const val VALIDATOR_FEE = "3"
    const val VALIDATOR_DEPOSIT = "2000"
    const val TOKEN_CREATE_FEE = "5"
}
