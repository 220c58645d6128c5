package org.caltarex.sdk

/** Limits & conventions the SDK uses. */
object Limits {
    /** Default page size for paginated REST collections. */
    const val PAGE_SIZE = 100

    /** Max block span for an event search. */
    const val BLOCK_RANGE = 100

    /** Default timeout for `waitForFinality`, milliseconds. */
    const val WAIT_FOR_FINALITY_MS = 60_000L

    /** Max open subscriptions per session. */
    const val SUBSCRIPTIONS_PER_SESSION = 16

    /** Max watched addresses. */
    const val WATCHED_ADDRESSES = 1000

    /** Default JSON-RPC batch chunk size. */
    const val RPC_BATCH = 50
}
