package org.caltarex.sdk.client

/**
 * Request was rate limited; retry after [retryAfterMs].
 */
class RateLimitedException(
    message: String,
    val retryAfterMs: Long,
    val transport: Transport,
) : CaltarexException(message)
