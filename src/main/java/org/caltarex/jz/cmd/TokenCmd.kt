/*
 * Defines the `jz token` command group, whose subcommands each build a JSON argument object keyed
 * by "op" and a list of label/value pairs for display, then pass both to TxFlow.run with the
 * shared ctx and WriteCmd's options(). Create submits under action "tokenCreate"; mint, burn,
 * setcap and transfer all use action "token" and differ only in their "op" value. Recipient
 * strings go through address() before use, and the summary shows their ctx.keys.checksumAddress
 * form. Amount and cap strings are forwarded exactly as typed.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.TxFlow

/**
 * `jz token …` — JZT-1 token operations: `create` (registers a new token with a
 * fixed creation fee), `mint`, `burn`, `setcap` and `transfer`. Each one is
 * submitted through [TxFlow]. Amounts are base units at the token's `decimals`
 * (no client-side decimal scaling).
 */
class TokenCmd : CliktCommand(name = "token") {
    override fun help(context: Context) = "JZT-1 token operations: create, mint, burn, setcap, transfer"
    /**
     * The group itself does no work; each operation lives in a subcommand registered in init.
     */
    override fun run() = Unit

    init { subcommands(Create(), Mint(), Burn(), SetCap(), Transfer()) }

    /** Checks that [a] is a non-empty string of digits and strips its leading zeros ("0" if nothing is left). */
    private fun WriteCmd.tokenAmount(a: String, what: String): String {
        if (a.isNotEmpty() && a.all { it.isDigit() }) {
            return a.trimStart('0').ifEmpty { "0" }
        }
        throw JzException(ExitCodes.USAGE, "usage", "$what must be a whole number of base units (apply the token's decimals yourself)")
    }

    class Create : WriteCmd("create") {
        override fun help(context: Context) =
            "Create a token (fixed creation fee): --symbol JZX --name \"My token\" [--decimals 2] [--cap N] [--mint N]"

        private val symbol by option("--symbol", help = "1–8 upper-case letters/digits").required()
        private val name by option("--name", help = "Display name").required()
        private val decimals by option("--decimals").int().default(0)
        private val cap by option("--cap", help = "Maximum supply in base units (optional)", metavar = "UNITS")
        private val mint by option("--mint", help = "Initial supply minted to the creator (optional)", metavar = "UNITS")

        override fun run() {
            // Checked before anything is built, so for example --decimals 19 ends with a USAGE
            // exit code and never reaches TxFlow.
            if (decimals !in 0..18) {
                throw JzException(ExitCodes.USAGE, "usage", "--decimals must be 0..18")
            }
            val args = buildJsonObject {
                put("op", "create"); put("symbol", symbol); put("name", name); put("decimals", decimals)
                // Optional keys are left out entirely when the option is absent. The initial mint
                // is sent under "amount", the same key that mint, burn and transfer use.
                cap?.let { put("cap", it) }; mint?.let { put("amount", it) }
            }
            // The summary follows the order of args. The cap and initial mint rows appear only
            // when those options were given.
            val summary = buildList {
                add("create token" to "$symbol — $name")
                add("decimals" to decimals.toString())
                cap?.let { add("cap" to it) }
                mint?.let { add("initial mint" to it) }
            }
            // This is the only subcommand that uses action "tokenCreate"; the others share
            // "token".
            TxFlow.run(ctx, TxFlow.Request("token", "tokenCreate", args, summary), options())
        }
    }

    class Mint : WriteCmd("mint") {
        override fun help(context: Context) = "Mint base units of your token: jz token mint TOKEN_ID UNITS [--to ADDRESS]"
        private val tokenId by argument("TOKEN_ID")
        private val units by argument("UNITS")
        private val to by option("--to", help = "Recipient (default: the minter)", metavar = "ADDRESS")

        override fun run() {
            // --to is validated only when present. Otherwise toAddr stays null and no "recipient"
            // key is added below.
            val toAddr = to?.let { address(it, "--to") }
            val args = buildJsonObject {
                put("op", "mint"); put("tokenId", tokenId); put("amount", units)
                toAddr?.let { put("recipient", it) }
            }
            val summary = buildList {
                add("mint" to "$units units of $tokenId")
                // Shows the checksummed form of the address returned by address(), not the raw
                // text the user typed.
                toAddr?.let { add("to" to ctx.keys.checksumAddress(it)) }
            }
            TxFlow.run(ctx, TxFlow.Request("token", "token", args, summary), options())
        }
    }

    class Burn : WriteCmd("burn") {
        override fun help(context: Context) = "Burn base units you hold"
        private val tokenId by argument("TOKEN_ID")
        private val units by argument("UNITS")

        override fun run() {
            // Burn carries only tokenId and amount; it has no recipient field and no optional
            // options.
            val args = buildJsonObject { put("op", "burn"); put("tokenId", tokenId); put("amount", units) }
            val summary = listOf("burn" to "$units units of $tokenId")
            TxFlow.run(ctx, TxFlow.Request("token", "token", args, summary), options())
        }
    }

    class SetCap : WriteCmd("setcap") {
        override fun help(context: Context) = "Set the maximum supply (owner only)"
        private val tokenId by argument("TOKEN_ID")
        private val cap by argument("CAP_UNITS")

        override fun run() {
            // The cap is forwarded as the raw CAP_UNITS string under "cap", the same key that
            // create uses.
            val args = buildJsonObject { put("op", "setcap"); put("tokenId", tokenId); put("cap", cap) }
            val summary = listOf("set cap" to "$cap units for $tokenId")
            TxFlow.run(ctx, TxFlow.Request("token", "token", args, summary), options())
        }
    }

    class Transfer : WriteCmd("transfer") {
        override fun help(context: Context) =
            "Send base units of a token: jz token transfer TOKEN_ID UNITS 0xRECIPIENT"
        private val tokenId by argument("TOKEN_ID")
        private val units by argument("UNITS")
        private val to by argument("TO")

        override fun run() {
            // TO is a required positional argument and is validated first. A malformed address
            // therefore fails here, before args or the summary are built.
            val toAddr = address(to, "TO")
            val args = buildJsonObject {
                put("op", "transfer"); put("tokenId", tokenId); put("amount", units); put("recipient", toAddr)
            }
            // The summary has two rows: the amount and token, then the checksummed recipient.
            val summary = listOf("transfer" to "$units units of $tokenId", "to" to ctx.keys.checksumAddress(toAddr))
            TxFlow.run(ctx, TxFlow.Request("token", "token", args, summary), options())
        }
    }
}
