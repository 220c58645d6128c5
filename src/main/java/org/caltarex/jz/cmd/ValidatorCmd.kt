/*
 * Defines a "validator" command group with two subcommands, register and exit. Each reads a
 * required --key option, builds a TxFlow.Request with a kind, a fee kind, JSON fields, summary
 * pairs, a warning and a word to type, and passes it to TxFlow.run together with options().
 * Register first asks the chain over RPC for its spec to learn the deposit. Exit makes no RPC call
 * of its own.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.caltarex.jz.TxFlow
import org.caltarex.jz.out.str

/** Staking. The node's public key is in its config.json and printed by GET /api/v1/info as "nodeKey". */
class ValidatorCmd : CliktCommand("validator") {
    override fun help(context: Context) =
        "Register or exit a validator (the node key from its config.json; the deposit is NOT refundable)"
    init { subcommands(Register(), Exit()) }
    /**
     * The group does no work itself; Clikt hands control to whichever subcommand is named.
     */
    override fun run() {}

    class Register : WriteCmd("register") {
        override fun help(context: Context) =
            "Register a validator: pays the deposit from the wallet to the treasury; the key joins the rotation at the next epoch"

        private val key by option("--key", metavar = "NODE_KEY",
            help = "The node's public key (nodeKey in GET /api/v1/info of that node)").required()

        override fun run() {
            val pubkey = key(key)
            val spec = ctx.chain.rpc("caltarex_getChainSpec")
            // Takes the deposit from the chain spec's "validatorDeposit" and falls back to "2000"
            // only when str returns null. The same string goes into the transaction field, the
            // summary and the warning, so the amount shown always matches the amount sent.
            val deposit = str(spec, "validatorDeposit") ?: "2000"
            TxFlow.run(ctx, TxFlow.Request(
                kind = "registerValidator",
                feeKind = "registerValidator",
                fields = buildJsonObject {
                    // Register sends both the key and the deposit amount, while exit sends the key
                    // alone.
                    put("validatorKey", pubkey)
                    put("amount", deposit)
                },
                summary = listOf("validator key" to pubkey, "deposit" to ctx.keys.formatJnz(deposit)),
                warning = "The deposit of ${ctx.keys.formatJnz(deposit)} goes to the treasury and is NEVER refunded, not even on exit.",
                typedWord = "register",
            ), options())
        }
    }

    class Exit : WriteCmd("exit") {
        override fun help(context: Context) =
            "Retire a validator: it leaves the schedule at the next epoch boundary; the deposit stays gone"

        private val key by option("--key", metavar = "NODE_KEY").required()
        override fun run() {
            val pubkey = key(key)
            // Exit has no amount field and no deposit lookup, so its request carries only the key.
            TxFlow.run(ctx, TxFlow.Request(
                kind = "exitValidator",
                feeKind = "exitValidator",
                fields = buildJsonObject { put("validatorKey", pubkey) },
                summary = listOf("validator key" to pubkey),
                warning = "Exiting is final for this key; registering again costs a new deposit.",
                typedWord = "exit",
            ), options())
        }
    }
}
