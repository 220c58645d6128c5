package org.caltarex.sdk.client

/** The node could not be reached, or answered with something that is not its protocol. */
class NetworkException(
    message: String,
    cause: Throwable? = null,
) : CaltarexException(message, cause)
