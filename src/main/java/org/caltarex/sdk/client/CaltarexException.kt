package org.caltarex.sdk.client

/** Base of every error the SDK throws. */
open class CaltarexException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
