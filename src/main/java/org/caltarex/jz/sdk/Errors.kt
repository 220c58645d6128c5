/*
 * Turns any throwable from the SDK, the vault or the JVM into a JzException that carries an exit
 * code, a short kind string, a message and an optional hint. Callers run their work inside wrap,
 * which sends anything thrown to map and throws the result. map checks types top to bottom and
 * takes the first match. Moving a branch below a supertype of its exception would silently hide
 * it, and the final else catches whatever no branch names.
 */
package org.caltarex.jz.sdk

import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.sdk.client.ApiException
import org.caltarex.sdk.client.FinalityTimeoutException
import org.caltarex.sdk.client.CaltarexException
import org.caltarex.sdk.client.NetworkException
import org.caltarex.sdk.client.NonceMismatchException
import org.caltarex.sdk.client.NotFoundException
import org.caltarex.sdk.client.NotSynchronizedException
import org.caltarex.sdk.client.RateLimitedException
import org.caltarex.sdk.client.RpcException
import org.caltarex.sdk.client.RpcInvalidParamsException
import org.caltarex.sdk.client.RpcMethodNotFoundException
import org.caltarex.sdk.client.RpcNotFoundException
import org.caltarex.sdk.client.TxRejectedException
import org.caltarex.sdk.client.ValidationException
import org.caltarex.sdk.vault.VaultException

/**
 * The single place exceptions become typed [JzException]s. Callers wrap their SDK
 * calls in [wrap]. The mapping turns raw SDK errors into an exit code, a short error code,
 * a message that says what happened, and a hint that says what to do.
 */
object Errors {
    /**
     * An existing JzException comes back as the same object, so mapping again or nesting wrap
     * calls leaves it unchanged. Each mapped result keeps the original as its cause. Most branches
     * fall back to a fixed text when the message is null. The nonce branch puts the expected nonce
     * in extra and builds a hint only when that nonce is known. For example, expected 7 gives "the
     * node expects nonce 7; drop --nonce or pass --nonce 7", while a null expected gives no hint.
     */
    fun map(e: Throwable): JzException = when (e) {
        is JzException -> e
        is NonceMismatchException -> JzException(
            exitCode = ExitCodes.TX_REJECTED,
            kind = "nonce-mismatch",
            message = e.message ?: "nonce mismatch",
            hint = e.expected?.let { "the node expects nonce $it; drop --nonce or pass --nonce $it" },
            cause = e,
            extra = e.expected,
        )
        is TxRejectedException -> JzException(ExitCodes.TX_REJECTED, "tx-rejected", "${e.type}: ${e.message}", null, cause = e)
        is ValidationException -> JzException(ExitCodes.TX_REJECTED, "validation", e.message ?: "validation failed", null, cause = e)
        is NotFoundException, is RpcNotFoundException -> JzException(ExitCodes.NOT_FOUND, "not-found", e.message ?: "not found", null, cause = e)
        is RpcInvalidParamsException -> JzException(ExitCodes.TX_REJECTED, "invalid-params", e.message ?: "invalid params", null, cause = e)
        is RpcMethodNotFoundException -> JzException(ExitCodes.UNEXPECTED, "rpc-method", e.message ?: "method not found",
            hint = "the node may be older than this jz", cause = e)
        is RateLimitedException -> JzException(
            exitCode = ExitCodes.NODE_BUSY, kind = "rate-limited", message = e.message ?: "rate limited",
            hint = "retry after ${e.retryAfterMs} ms", cause = e,
        )
        is NotSynchronizedException -> JzException(
            exitCode = ExitCodes.NODE_BUSY, kind = "not-synchronized", message = e.message ?: "node not synchronized",
            hint = "the node is still catching up; try again in a minute", cause = e,
        )
        is FinalityTimeoutException -> JzException(
            exitCode = ExitCodes.FINALITY_TIMEOUT, kind = "finality-timeout", message = e.message ?: "not final in time",
            hint = "jz tx ${e.hash} --wait to keep waiting; last status: ${e.last?.status?.wireName ?: "unknown"}",
            cause = e,
        )
        is NetworkException -> JzException(
            exitCode = ExitCodes.NETWORK, kind = "network", message = e.message ?: "network error",
            hint = "check --node / the profile and that the node is up", cause = e,
        )
        is ApiException -> JzException(ExitCodes.UNEXPECTED, "api", "HTTP ${e.status}: ${e.message}", null, cause = e)
        is RpcException -> JzException(ExitCodes.UNEXPECTED, "rpc", "RPC ${e.code}: ${e.message}", null, cause = e)
        is VaultException -> JzException(ExitCodes.WALLET, "vault", e.message ?: "vault error", null, cause = e)
        is CaltarexException -> JzException(ExitCodes.UNEXPECTED, "sdk", e.message ?: e.toString(), null, cause = e)
        is InterruptedException -> JzException(ExitCodes.INTERRUPTED, "interrupted", "interrupted", null, cause = e)
        is IllegalArgumentException -> JzException(ExitCodes.USAGE, "invalid", e.message ?: "invalid input", null, cause = e)
        else -> JzException(ExitCodes.UNEXPECTED, "unexpected", e.toString(), null, cause = e)
    }

    /**
     * Being inline, the block is inlined at the call site, so a return inside it can leave the
     * enclosing function. Because the catch takes Throwable, JVM errors also come out as an
     * "unexpected" JzException.
     */
    inline fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (t: Throwable) {
        // map always returns a value and never throws, so this always rethrows a JzException.
        throw map(t)
    }
}
