package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds an Error from an JSON-RPC response and from an non success REST response.
 * The returned exception is already protocol-mapped.
 */
object Errors {
    /**
     * Build a [CaltarexException] for a JSON-RPC error object `{code, message, data?}`. If no
     * matching protocol code can be found a generic [RpcException] is returned.
     */
    @JvmStatic
    @JvmOverloads
    fun fromRpc(err: JsonObject, transport: Transport = Transport.RPC): CaltarexException {
        // A missing or non-integer code falls back to -32603, which no branch matches, so it
        // yields a generic RpcException.
        val code = JsonUtil.optInt(err["code"]) ?: -32603
        val message = JsonUtil.optStr(err["message"]) ?: "RPC error $code"
        val data = JsonUtil.toPlain(err["data"])
        return when (code) {
            -32001 -> {
                val type = (err["data"] as? JsonObject)?.let { JsonUtil.optStr(it["type"]) }
                // A nonce mismatch recognised in the message wins over data.type; the type is
                // consulted only when the message does not match.
                NonceMismatchException.fromMessage(message, transport, rpcCode = code)
                    ?: when (type) {
                        "INVALID_NONCE" -> NonceMismatchException(message, null, null, null, transport, rpcCode = code)
                        else -> TxRejectedException(message, type, transport, rpcCode = code)
                    }
            }
            -32004 -> RateLimitedException(message, 1000L, transport)
            -32003 -> RpcLimitException(code, message, data)
            -32000 -> RpcNotFoundException(code, message, data)
            -32602 -> RpcInvalidParamsException(code, message, data)
            -32601 -> RpcMethodNotFoundException(code, message, data)
            -32002 -> NotSynchronizedException(message, transport = transport)
            else -> RpcException(code, message, data)
        }
    }

    /**
     * Build a [CaltarexException] for a non-2xx REST response from the node's parsed JSON body.
     * A `429` maps to a rate-limit error carrying the `Retry-After` header (seconds), an array body
     * to a validation error, `404` and `400` to their dedicated errors, otherwise to a generic
     * [ApiException]. The node message (`payload.message`) is preserved verbatim.
     */
    @JvmStatic
    @JvmOverloads
    fun fromRest(status: Int, body: JsonElement? = null, retryAfterHeader: String? = null): CaltarexException {
        // A body wrapped as {payload: ...} is unwrapped; any other body, including an object
        // without payload, is used as-is.
        val unwrapped = (body as? JsonObject)?.get("payload") ?: body
        val message: String?
        val type: String?
        when (val p = unwrapped) {
            null -> {
                message = null
                type = null
            }

            is JsonObject -> {
                // An empty message counts as absent, so the "Request failed (status)" fallback
                // applies.
                message = JsonUtil.optStr(p["message"])?.takeIf { it.isNotEmpty() }
                type = JsonUtil.optStr(p["type"])
            }

            else -> {
                message = null
                type = null
            }
        }
        // Checked before the array case, so a 429 with an array body is still a rate-limit error.
        // A missing or non-numeric header gives 1 second, e.g. "5" gives 5000 ms.
        if (status == 429) {
            // Retry-After is in seconds
            return RateLimitedException(message ?: "Rate limit exceeded", (retryAfterHeader?.toLongOrNull() ?: 1L) * 1000, Transport.REST)
        }
        if (unwrapped is JsonArray) {
            // Elements without a string message are reported by their JSON text.
            val messages = unwrapped.map { el ->
                (el as? JsonObject)?.let { JsonUtil.optStr(it["message"]) } ?: el.toString()
            }
            return ValidationException(messages, JsonUtil.toPlain(unwrapped))
        }
        val msg = message ?: "Request failed ($status)"
        if (status == 404) return NotFoundException(status, msg, type, JsonUtil.toPlain(unwrapped))
        if (status == 400) {
            // Exact text match; any other wording falls through to nonce and type checks.
            if (msg == "Blockchain is synchronizing") return NotSynchronizedException(msg, transport = Transport.REST)

            val nonceMismatch = NonceMismatchException.fromMessage(msg, Transport.REST, httpStatus = status)
            if (nonceMismatch != null) return nonceMismatch
            if (type == "INVALID_NONCE") return NonceMismatchException(msg, null, null, null, Transport.REST, status)
            if (type != null) return TxRejectedException(msg, type, Transport.REST, status)
        }
        return ApiException(status, msg, type, JsonUtil.toPlain(unwrapped))
    }

    /** Truthy check: either boolean `true` or string `"true"`. */
    internal fun isTruthy(e: JsonElement?): Boolean {
        val p = e as? JsonPrimitive ?: return false
        // Content of true is "true" for both boolean and string; JsonNull gives "null", so false.
        return p.content == "true"
    }

}
