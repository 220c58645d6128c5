/*
 * Queries JZT-1 tokens over the chain RPC and prints each reply twice through the shared output:
 * as raw data, then in a readable form. With no subcommand, tokens lists a page of tokens, while
 * show and holders fetch by token ID. Each command needs the JzContext set by a parent command.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.serialization.json.JsonArray
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.out.Output
import org.caltarex.jz.out.Render
import org.caltarex.jz.out.arr
import org.caltarex.jz.out.get

/** JZT-1 token queries. */
class TokensCmd : CliktCommand(name = "tokens") {
    /**
     * Lets run execute even when show or holders is named, so run has to check for that itself.
     */
    override val invokeWithoutSubcommand = true
    private val ctx by requireObject<JzContext>()
    private val page by option("--page").int().default(1)
    private val size by option("--size").int().default(20)

    init {
        subcommands(Show(), Holders())
    }

    override fun help(context: Context) = "JZT-1 tokens: list, `show ID`, `holders ID`"

    override fun run() {
        // Clikt runs this parent before any subcommand, so returning here stops the list call from
        // also firing.
        if (currentContext.invokedSubcommand != null) return
        // The CLI page is 1-based and the RPC index 0-based: --page 1 sends 0, --page 3 sends 2.
        val res = ctx.chain.rpc("caltarex_listTokens", params(page - 1, size))
        // A null reply is emitted as an empty array, so data output gets an array rather than
        // null.
        ctx.out.data(res ?: JsonArray(emptyList()))
        ctx.out.line(Render.pageSummary(res))
        // Each column names the fields it may be read from, such as tokenId or id for token; a
        // missing list gives an empty table.
        val (hdr, rows) = Render.genericTable(
            arr(res.get("list")) ?: JsonArray(emptyList()),
            listOf(
                "token" to listOf("tokenId", "id"), "symbol" to listOf("symbol"),
                "name" to listOf("name"), "decimals" to listOf("decimals"),
                "supply" to listOf("totalSupply", "supply"), "cap" to listOf("cap"),
                "owner" to listOf("owner", "creator", "ownerAddress"),
            ),
        )
        ctx.out.table(hdr, rows)
    }

    class Show : CliktCommand(name = "show") {
        override fun help(context: Context) = "One token's metadata"
        private val ctx by requireObject<JzContext>()
        private val id by argument("TOKEN_ID")
        override fun run() {
            // A null reply means no such token and becomes a not-found error with its exit code.
            val t = ctx.chain.rpc("caltarex_getToken", params(id))
                ?: throw JzException(ExitCodes.NOT_FOUND, "not-found", "no token $id")
            ctx.out.data(t)
            ctx.out.kv(Render.generic(t))
        }
    }

    class Holders : CliktCommand(name = "holders") {
        override fun help(context: Context) = "Addresses holding a token"
        private val ctx by requireObject<JzContext>()
        private val id by argument("TOKEN_ID")
        private val page by option("--page").int().default(1)
        private val size by option("--size").int().default(20)
        override fun run() {
            // Paged like the list: the 1-based page is sent 0-based, after the token ID.
            val res = ctx.chain.rpc("caltarex_getTokenHolders", params(id, page - 1, size))
            ctx.out.data(res ?: JsonArray(emptyList()))
            ctx.out.line(Render.pageSummary(res))
            val (hdr, rows) = Render.genericTable(
                arr(res.get("list")) ?: JsonArray(emptyList()),
                listOf("address" to listOf("address", "holder"), "balance" to listOf("balance", "amount")),
            )
            ctx.out.table(hdr, rows)
        }
    }
}
