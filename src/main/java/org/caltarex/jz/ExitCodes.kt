/*
 * Fixed process exit codes: 0 for success and a distinct nonzero value for each other outcome.
 */
package org.caltarex.jz

/** Process exit codes. */
object ExitCodes {
    const val OK = 0
    const val UNEXPECTED = 1
    const val USAGE = 2
    const val NETWORK = 3
    const val NODE_BUSY = 4
    const val TX_REJECTED = 5
    const val NOT_FOUND = 6
    const val FINALITY_TIMEOUT = 7
    const val WALLET = 8
    const val NETWORK_MISMATCH = 9
    const val UPDATE_AVAILABLE = 10
    const val INTERRUPTED = 130
}
