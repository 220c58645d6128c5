package org.caltarex.sdk.client

/**
 * A non-success REST response that maps to no more specific error. Carries the HTTP status,
 * the node message, an optional error type and the raw body.
 */
open class ApiException(
    val status: Int,
    message: String,
    val type: String? = null,
    val body: Any? = null,
) : CaltarexException(message)
