/*
 * Streams live chain events from the node to the terminal until the process is stopped. The parent
 * command only groups two subcommands. Each subcommand checks its arguments, builds a JSON
 * parameter object and hands it, with a feed name, to the shared `watch` helper. That helper
 * subscribes through `ctx.chain`, sends each event either to raw one-line JSON output or to the
 * subcommand's formatting lambda, registers a shutdown hook that closes the subscription, and then
 * blocks.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.long
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.out.arr
import org.caltarex.jz.out.get
import org.caltarex.jz.out.long
import org.caltarex.jz.out.short
import org.caltarex.jz.out.str
import org.caltarex.jz.out.Render
import org.caltarex.jz.platform.Platform

/**
 * `jz watch` — live feeds over the node's WebSocket: `blocks` (every committed block) and
 * `address ADDR…` (transactions touching the given addresses). One line per event in human mode;
 * one raw notification per line in `--json` mode. Runs until interrupted (Ctrl-C).
 */
class WatchCmd : CliktCommand("watch") {
    override fun help(context: Context) = "Live feed over WebSocket: `blocks` or `address ADDR…`; one line per event, Ctrl-C to stop"

    init { subcommands(Blocks(), Address()) }

    /**
     * The parent has no work of its own; Clikt runs the chosen subcommand after it.
     */
    override fun run() = Unit

    class Blocks : CliktCommand("blocks") {
        override fun help(context: Context) = "Every committed block as it lands"

        private val ctx by requireObject<JzContext>()
        private val from: Long? by option("--from", help = "Replay from this height first", metavar = "HEIGHT").long()
        private val txs by option("--txs", help = "Include each block's transactions").flag()

        override fun run() {
            val params = buildJsonObject {
                // Without `--from` the `fromHeight` key is left out entirely rather than sent as
                // null.
                from?.let { put("fromHeight", it) }
                put("includeTransactions", txs)
            }
            // Characters 11 to 18 of the ISO string from `isoUtc` are the HH:MM:SS time of day. A
            // missing timestamp falls back to 0.
            watch(ctx, "newBlocks", params) { b ->
                ctx.out.line(
                    "#${b.long("height")}  ${b.str("hash")?.short(10, 6)}  " +
                        "${Platform.isoUtc(b.long("timestamp") ?: 0).substring(11, 19)}  " +
                        "producer ${b.str("producer")?.short(8, 4)}  ${b.long("transactionsCount") ?: 0} tx",
                )
                // With `--txs`, each transaction prints indented under its block line. A missing
                // or non-array `transactions` field prints nothing.
                if (txs) b["transactions"].arr()?.forEach { t ->
                    ctx.out.line("    ${t.str("hash")?.short(10, 6)}  ${t.str("type")}  ${Render.txWhat(ctx, t)}")
                }
            }
        }
    }

    class Address : CliktCommand("address") {
        override fun help(context: Context) = "Transactions touching the given addresses, as their blocks commit"

        private val ctx by requireObject<JzContext>()
        private val addresses by argument("ADDRESS").multiple(required = true)

        override fun run() {
            // Every address is checked before any subscription is opened, and the first invalid
            // one aborts with the usage exit code.
            addresses.forEach { if (!ctx.keys.isValidAddress(it)) throw JzException(ExitCodes.USAGE, "address", "not a valid address: $it") }
            val params = buildJsonObject {
                // Addresses are lowercased before they are sent to the node.
                put("addresses", buildJsonArray { addresses.forEach { add(JsonPrimitive(it.lowercase())) } })
            }
            watch(ctx, "addressActivity", params) { e ->
                val t = e["transaction"]
                ctx.out.line(
                    "#${e.long("blockHeight")}  ${t.str("hash")?.short(10, 6)}  ${t.str("type")}  " +
                        "from ${t.str("senderAddress")?.short(8, 4)}  ${Render.txWhat(ctx, t)}",
                )
            }
        }
    }

    companion object {
        /**
         * Default `Json` encodes compactly without line breaks, so each event stays on exactly one
         * output line.
         */
        private val ndjson = Json

        fun watch(ctx: JzContext, kind: String, params: JsonObject, human: (JsonElement) -> Unit) {
            // The second callback receives connection status messages, which appear only as debug
            // output.
            val handle = ctx.chain.subscribe(kind, params, { e ->
                if (ctx.out.json) ctx.out.scalarRaw(ndjson.encodeToString(JsonElement.serializer(), e))
                else human(e)
            }, { msg -> ctx.out.debug("ws $msg") })
            // `runCatching` keeps an exception from `close` from disturbing the shutdown sequence.
            Platform.onShutdown { runCatching { handle.close() } }
            // The banner is skipped in JSON mode so stdout carries only event lines.
            if (!ctx.out.json) ctx.out.line(ctx.out.dim("watching $kind on ${ctx.settings.profile.node} — Ctrl-C to stop"))
            // The calling thread parks here while events arrive through the subscription callback.
            Platform.waitForever()
        }
    }
}
