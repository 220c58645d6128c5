/*
 * Implements the `address` subcommand, which fetches an account record over RPC and prints it. It
 * can also fetch paged token balances and transaction history. All RPC calls finish before any
 * output, so a failing call prints nothing. The raw responses go to `out.data` first, followed by
 * a key/value summary and optional tables. The shared `JzContext` supplies the chain client,
 * output sink and checksum formatting.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.serialization.json.JsonArray
import org.caltarex.jz.JzContext
import org.caltarex.jz.out.arr
import org.caltarex.jz.out.bool
import org.caltarex.jz.out.get
import org.caltarex.jz.out.int
import org.caltarex.jz.out.long
import org.caltarex.jz.out.orDash
import org.caltarex.jz.out.str
import org.caltarex.jz.out.Render

/** `address <addr>`: balance, nonces and pending count; optionally token balances and/or transaction history ([txs], [tokens]). */
class AddressCmd : CliktCommand(name = "address") {

    /**
     * Clikt's requireObject fails at access time if no parent command registered a `JzContext`.
     */
    private val ctx by requireObject<JzContext>()

    private val address by argument("ADDRESS")
    private val txs by option("--txs", help = "Also list transactions").flag()
    private val tokens by option("--tokens", help = "Also list JZT-1 token balances").flag()
    /**
     * The user-facing page is 1-based and is converted to a 0-based index before the RPC calls.
     */
    private val page by option("--page", help = "Page (1-based) for --txs / --tokens").int().default(1)
    private val size by option("--size", help = "Rows per page").int().default(20)

    override fun help(context: Context) =
        "Balance, nonces and pending count of an address; --tokens and --txs add JZT-1 balances and history"

    override fun run() {
        val a = ctx.requireAddress(address)
        val acc = ctx.chain.rpc("caltarex_getAccount", params(a))
        // For example, `--page 3 --size 20` sends page index 2 with 20 rows.
        val tok = if (tokens) ctx.chain.rpc("caltarex_getTokenBalances", params(a, page - 1, size)) else null
        val hist = if (txs) ctx.chain.rpc("caltarex_getTransactionsByAddress", params(a, page - 1, size)) else null

        with(ctx) {
            // Sections whose flag was not given are passed as null, so the raw output still names
            // all three keys.
            out.data(
                Render.wrap(
                    "account" to acc,
                    "tokens" to tok,
                    "transactions" to hist,
                ),
            )

            // Account summary; the committed balance is shown only when it differs from the balance.
            val committed = acc.str("committedBalance")
            // The comparison is on the raw strings, so a differently formatted but equal amount
            // would still show the extra text.
            val balExtra = if (committed != null && committed != acc.str("balance")) {
                "   (committed ${Render.jnz(this, acc.get("committedBalance"))})"
            } else ""
            // Unlike the balance, the committed nonce is appended whenever present, even if it
            // equals the next nonce.
            val committedNonce = acc.long("committedNonce")
            val nonceExtra = if (committedNonce != null) "   (committed $committedNonce)" else ""
            // Missing fields fall back to a dash, 0 or "no" rather than failing.
            out.kv(
                listOf(
                    "address" to keys.checksumAddress(a),
                    "balance" to Render.jnz(this, acc.get("balance")) + balExtra,
                    "next nonce" to acc.long("nextNonce").orDash() + nonceExtra,
                    "pending" to "${acc.int("pendingCount") ?: 0} transaction(s)",
                    "validator wallet" to (acc.bool("isValidatorWallet")?.let { if (it) "yes" else "no" } ?: "no"),
                ),
            )

            tok?.let {
                out.line(); out.line("Tokens  ${Render.pageSummary(it)}")
                // Each column lists alternative field names, covering responses that use `id` or
                // `amount`; a missing list yields an empty table.
                val (h, rows) = Render.genericTable(
                    it.get("list").arr() ?: JsonArray(emptyList()),
                    listOf(
                        "token" to listOf("tokenId", "id"),
                        "symbol" to listOf("symbol"),
                        "balance" to listOf("balance", "amount"),
                        "decimals" to listOf("decimals"),
                    ),
                )
                out.table(h, rows)
            }
            hist?.let {
                out.line(); out.line("Transactions  ${Render.pageSummary(it)}")
                // Confirmed transactions and pending ones share the same header and row formatter.
                out.table(Render.txHeader, it.get("list").arr().orEmpty().map { row -> Render.txRow(this, row) })
                val pending = it.get("pending").arr().orEmpty()
                // The pending table is printed only when the response carries at least one pending
                // entry.
                if (pending.isNotEmpty()) { out.line(); out.line("Pending"); out.table(Render.txHeader, pending.map { row -> Render.txRow(this, row) }) }
            }
        }
    }
}
