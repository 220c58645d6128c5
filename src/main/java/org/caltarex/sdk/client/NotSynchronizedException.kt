package org.caltarex.sdk.client

/**
 * The node behind [transport] is not synchronized.
 */
class NotSynchronizedException(
    message: String,
    val transport: Transport,
) : CaltarexException(message)
