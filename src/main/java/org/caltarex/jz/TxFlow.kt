package org.caltarex.jz

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

import org.caltarex.jz.api.KeyInfo
import org.caltarex.jz.api.SignedTxData
import org.caltarex.jz.out.Render
import org.caltarex.jz.out.get
import org.caltarex.jz.out.str

/**
 * The whole life of a signing transaction, in the order the user lives it:
 *
 *     ask for the password  →  build and sign (local)  →  show the summary
 *     →  preview or ask for confirmation  →  send  →  wait or don't.
 *
 * Every command that signs funnels through [run]; each one only describes WHICH body to
 * build ([Request]).
 */
object TxFlow {

    /** What a command knows about itself, nothing else. */
    class Request(
        val kind: String,                       // the transaction kind handed to buildAndSign
        val feeKind: String,                    // caltarex_estimateFee's vocabulary
        val fields: JsonObject,                 // the body, without from / nonce / fee / networkId
        val summary: List<Pair<String, String>>,// shown before confirmation
        val warning: String? = null,            // printed in bold before confirmation
        val typedWord: String? = null,          // must be typed instead of y/N
    )

    class Options(
        val wallet: String?,
        val fee: String?,
        val nonce: Long?,
        val wait: Boolean,
        val waitTimeoutSec: Int,
        val dryRun: Boolean,
    )

    fun run(ctx: JzContext, req: Request, o: Options) {
        val w = ctx.wallets.load(o.wallet ?: ctx.settings.defaultWallet)

        // Reject a malformed --fee before contacting the node.
        if (o.fee != null && !ctx.keys.isValidAmount(o.fee))
            throw JzException(ExitCodes.USAGE, "usage",
                "--fee must be a decimal amount, got '${o.fee}'")

        // Which network — refuse before asking for anything if we can't even say.
        val info = ctx.chain.get("info").also(ctx::checkNode)
        val networkId = str(info, "networkId")
            ?: throw JzException(ExitCodes.NETWORK, "network", "node did not report its network id")

        // The node's estimate and the rule it followed for it.
        val est = ctx.chain.rpc("caltarex_estimateFee", buildJsonArray {
            add(JsonPrimitive(req.feeKind))
        })
        val suggested = str(est, "fee")?.let(ctx.keys::normalizeAmount)
        // A node that states no rule is treated as reporting a minimum.
        val feeRule = str(est, "rule") ?: "minimum"
        /**
         * Fee resolution: no estimate means --fee is required; "exact" always takes the estimate;
         * "minimum" takes the larger of the two. With an estimate of 0.01, --fee 0.005 gives 0.01
         * and --fee 0.02 gives 0.02.
         */
        val fee: String = when {
            suggested == null -> o.fee ?: throw JzException(ExitCodes.NETWORK, "fee",
                "node returned no fee estimate; pass --fee")
            feeRule == "exact" -> {
                // exact: the estimate is used whatever --fee says.
                if (o.fee != null && ctx.keys.compareAmounts(o.fee, suggested) != 0)
                    ctx.out.warn(
                        "fee for ${req.feeKind} is fixed at ${ctx.keys.formatJnz(suggested)}; " +
                            "--fee ignored")
                suggested
            }
            o.fee == null -> suggested
            // minimum: an override below the estimate is raised to it.
            ctx.keys.compareAmounts(o.fee, suggested) < 0 -> {
                ctx.out.warn("--fee ${o.fee} is below the minimum " +
                    "${ctx.keys.formatJnz(suggested)}; using the minimum")
                suggested
            }
            else -> ctx.keys.normalizeAmount(o.fee)
        }

        /**
         * The password is asked only after the network id and fee are settled, so a bad node or a
         * missing estimate fails without a prompt.
         */
        val (_, secret) = Prompts.unlock(ctx, w)
        val from = secret.address

        /**
         * An explicit --nonce is used as given; the node is only asked when it is absent.
         */
        var nonce = o.nonce ?: nextNonce(ctx, from)
        /**
         * Signing happens before confirmation so the summary can show the real hash.
         */
        var signed = build(ctx, req, secret, fee, networkId, nonce)

        val summary = buildList {
            add("from" to "${secret.checksumAddress}  (wallet ${w.name})")
            addAll(req.summary)
            add("fee" to ctx.keys.formatJnz(fee))
            add("nonce" to nonce.toString())
            add("network" to networkId)
            add("hash" to signed.hash)
        }

        /**
         * Dry run still signs but returns before any confirmation or send.
         */
        if (o.dryRun) {
            ctx.out.data(buildJsonObject {
                put("path", JsonPrimitive(signed.restPath))
                put("hash", JsonPrimitive(signed.hash))
                put("body", signed.body)
            })
            ctx.out.line("dry run — nothing sent. REST body for POST /api/v1/${signed.restPath}:")
            ctx.out.kv(summary)
            if (!ctx.out.json)
                ctx.out.scalarRaw(Json { prettyPrint = true; prettyPrintIndent = "  " }
                    .encodeToString(JsonObject.serializer(), signed.body))
            return
        }

        // The summary first, the questions after.
        ctx.out.kv(summary)
        if (req.warning != null) {
            ctx.out.line()
            ctx.out.line(ctx.out.bold(req.warning))
        }
        if (req.typedWord != null) {
            // A required typed word replaces the y/N question entirely.
            Prompts.typed(ctx, req.typedWord, "Confirm")
        } else if (!Prompts.confirm(ctx, "Send this transaction?")) {
            // Declining exits with the usage code, not a network one.
            throw JzException(ExitCodes.USAGE, "cancelled", "cancelled")
        }

        // send → optionally, exactly once, resend under a fresh nonce on a mismatch.
        val sent = try {
            ctx.chain.post(signed.restPath, signed.body)
        } catch (e: JzException) {
            val actual = e.extra as? Long
            // Only when the user left the nonce to us; an explicit --nonce failing is reported.
            if (e.kind == "nonce-mismatch" && actual != null && o.nonce == null) {
                ctx.out.warn("nonce $nonce refused, the node expects $actual — rebuilt and resent once")
                nonce = actual
                signed = build(ctx, req, secret, fee, networkId, nonce)
                ctx.chain.post(signed.restPath, signed.body)
            } else throw e
        }

        if (!o.wait) {
            ctx.out.data(buildJsonObject {
                put("hash", JsonPrimitive(signed.hash))
                // A reply without a status is reported as PENDING.
                put("status", JsonPrimitive(str(sent, "status") ?: "PENDING"))
                put("accepted", sent ?: JsonNull)
            })
            ctx.out.success("accepted by the node — hash ${signed.hash}")
            ctx.out.line(ctx.out.dim("jz tx ${signed.hash} --wait   to follow it to finality"))
            return
        }

        ctx.out.line(ctx.out.dim("accepted, waiting for finality (up to ${o.waitTimeoutSec} s)…"))
        /**
         * Seconds to milliseconds, for example 60 becomes 60000.
         */
        val final = ctx.chain.waitForFinality(signed.hash, o.waitTimeoutSec * 1000L)
        ctx.out.data(final)
        ctx.out.success("FINAL in block #${str(final["blockHeight"]) ?: "?"}")
        ctx.out.kv(Render.txDetail(ctx, final).filter { it.first in setOf(
            "hash", "block", "time", "fee", "receipt") })
    }

    /**
     * A missing or non-numeric nonce reply is a network error, never a default of zero.
     */
    private fun nextNonce(ctx: JzContext, address: String): Long =
        str(ctx.chain.rpc("caltarex_getNonce", buildJsonArray { add(JsonPrimitive(address)) }))?.toLongOrNull()
            ?: throw JzException(ExitCodes.NETWORK, "nonce", "node returned no nonce for $address")

    /** The local signing step. */
    private fun build(ctx: JzContext, req: Request, secret: KeyInfo, fee: String,
                      networkId: String, n: Long): SignedTxData {
        val body = buildJsonObject {
            // Request fields go in first, so the from, nonce, fee and networkId puts below replace
            // any same-named keys a command supplied.
            req.fields.forEach { (k, v) -> put(k, v) }
            put("from", JsonPrimitive(secret.address))
            put("nonce", JsonPrimitive(n))
            put("fee", JsonPrimitive(fee))
            put("networkId", JsonPrimitive(networkId))
        }
        return ctx.keys.buildAndSign(req.kind, body, secret.privateKeyHex)
    }
}
