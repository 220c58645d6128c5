package org.caltarex.sdk.client

/**
 * Thrown for a rejected submission (HTTP 400).
 *
 * [messages] lists every rule violation; the exception message joins them with
 * `"; "`, or is a generic fallback when the list is empty.
 */
class ValidationException(
    /** Per-rule messages. */
    val messages: List<String>,
    body: Any?,
) : ApiException(
    status = 400,
    message = if (messages.isEmpty()) {
        ValidationException.FALLBACK_MESSAGE
    } else {
        messages.joinToString(ValidationException.JOIN)
    },
    type = null,
    body = body,
) {
    private companion object {
        const val FALLBACK_MESSAGE = "validation failed"
        const val JOIN = "; "
    }
}
