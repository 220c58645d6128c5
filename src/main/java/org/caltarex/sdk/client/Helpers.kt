package org.caltarex.sdk.client

import org.caltarex.sdk.rpc.RpcMethods
import org.caltarex.sdk.rpc.TxStatus
import org.caltarex.sdk.rpc.TxView
import org.caltarex.sdk.tx.SignedTx

/**
 * ## Production helpers
 *
 * Thin conveniences that accept whichever source you already hold:
 * - an RPC transport ([RpcMethods]) — waits on its finality lookup;
 * - the **gateway** (a [CaltarexClient]) — polls its REST lookups.
 */
object Helpers {

    /**
     * Wait for finality. Returns the final view, or throws [FinalityTimeoutException]
     * (carrying the last-seen view) if [timeoutMs] elapses first.
     */
    @JvmStatic
    @JvmOverloads
    fun waitForFinality(
        source: Any, /* RpcMethods | CaltarexClient */
        hash: String,
        timeoutMs: Long = 180_000L,
        pollMs: Long = 1_500L,
    ): TxView {
        // With a timeoutMs of zero or less the loop never runs, and the exception carries a null
        // view.
        val deadline = System.currentTimeMillis() + timeoutMs
        var last: TxView? = null
        while (System.currentTimeMillis() < deadline) {
            // A tx that is not known yet just retries; once the deadline passes,
            // FinalityTimeoutException carries the last-seen view.
            when (source) {
                is CaltarexClient -> {
                    // A later miss can reset last to null, so the timeout may report null even
                    // after a view was seen.
                    last = restView(source, hash)
                    if (last != null && last.isFinal) return last
                    Thread.sleep(pollMs)
                }
                is RpcMethods -> {
                    // Hold for the remaining budget, clamped to between 1 s and 60 s.
                    val slice = (deadline - System.currentTimeMillis()).coerceIn(1_000L, 60_000L)
                    last = try {
                        source.waitForFinality(hash, slice)
                    } catch (nf: RpcNotFoundException) {
                        null // tx not yet known to this node — retry next hold
                    } catch (net: NetworkException) {
                        // Transient network failure — retry within the overall deadline.
                        Thread.sleep(1_000L)
                        // The continue skips the finality check, and last keeps the view from the
                        // previous hold.
                        continue
                    }
                    if (last != null && last.isFinal) return last
                }
                else -> throw IllegalArgumentException(
                    "source must be a CaltarexClient or an RPC transport")
            }
        }
        throw FinalityTimeoutException(hash, last)
    }

    // Builds a view from the gateway's REST records; null when none of them knows the hash.
    private fun restView(client: CaltarexClient, hash: String): TxView? {
        // This can cost up to four GETs per poll. Reward transactions are not consulted.
        val t = client.transfers[hash] ?: client.tokenTxs[hash] ?: client.validatorTxs[hash]
            ?: client.exitValidatorTxs[hash] ?: return null
        // Fields that the REST records lack are left null.
        return TxView(
            t.hash,
            null,
            if (t.isFinal) TxStatus.FINAL else TxStatus.PENDING,
            t.timestamp,
            t.fee,
            null,
            t.senderAddress,
            t.senderPublicKey,
            t.senderSignature,
            t.blockHash,
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            false,
        )
    }

    /** The nonce for [address], read from either source. */
    @JvmStatic
    fun nextNonce(source: Any, address: String): Long = when (source) {
        is CaltarexClient -> source.nonce(address)
        is RpcMethods -> source.getNonce(address)
        else -> throw IllegalArgumentException("source must be a CaltarexClient or an RPC transport")
    }

    /** Submit a signed transaction and wait for finality in one call. */
    @JvmStatic
    @JvmOverloads
    fun sendAndWait(
        via: Any, /* read/poll source */
        tx: SignedTx,
        submitVia: Any? = null, /* submit sink; defaults to [via] */
        timeoutMs: Long = 180_000L,
    ): TxView {
        // The submit response is discarded. Polling uses only tx.hash, and may go through a
        // different source than the one used to submit.
        val s = submitVia ?: via
        when (s) {
            is CaltarexClient -> s.submit(tx)
            is RpcMethods -> s.send(tx)
            else -> throw IllegalArgumentException("submitVia must be a CaltarexClient or an RPC transport")
        }
        return waitForFinality(via, tx.hash, timeoutMs)
    }
}
