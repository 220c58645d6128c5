/*
 * Subclasses ApiException, forwarding status, message, type and body unchanged to its constructor.
 */
package org.caltarex.sdk.client

class NotFoundException(
    status: Int,
    message: String,
    type: String? = null,
    body: Any? = null,
) : ApiException(status, message, type, body)
