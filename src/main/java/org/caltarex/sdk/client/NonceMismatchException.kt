/*
 * Turns a transaction rejection message into a typed nonce error carrying the sender address and
 * the expected and submitted nonces. The fixed raw type INVALID_NONCE and the transport details
 * are forwarded to TxRejectedException.
 */
package org.caltarex.sdk.client

/**
 * Nonce conflict: the submitted nonce is invalid for the sender.
 */
class NonceMismatchException(
    message: String,
    val address: String?,
    val expected: Long?,
    val got: Long?,
    transport: Transport,
    httpStatus: Int? = null,
    rpcCode: Int? = null,
) : TxRejectedException(
    message,
    rawType = "INVALID_NONCE",
    transport = transport,
    httpStatus = httpStatus,
    rpcCode = rpcCode,
) {
    companion object {
        /**
         * Matches a 0x-prefixed 40-hex-digit address followed by two decimal nonces, anywhere in
         * the message.
         */
        private val RE =
            Regex("Invalid nonce for (0x[0-9a-fA-F]{40}): expected (\\d+), got (\\d+)")

        @JvmStatic
        @JvmOverloads
        fun fromMessage(
            message: String,
            transport: Transport,
            httpStatus: Int? = null,
            rpcCode: Int? = null,
        ): NonceMismatchException? {
            // A message without this pattern yields null rather than an exception, so callers can
            // try other rejection types.
            val m = RE.find(message) ?: return null
            return NonceMismatchException(
                message = message,
                address = m.groupValues[1].lowercase(),
                expected = m.groupValues[2].toLong(),
                got = m.groupValues[3].toLong(),
                transport = transport,
                httpStatus = httpStatus,
                rpcCode = rpcCode,
            )
        }
    }
}
