package org.caltarex.sdk.client

/** Response metadata: timestamp and node version. */
data class Envelope(
    /** Node timestamp. */
    val timestamp: Long,
    /** Node software version. */
    val version: String,
)
