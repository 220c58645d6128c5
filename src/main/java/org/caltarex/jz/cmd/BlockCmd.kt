/*
 * Looks up one block over RPC and prints it. The argument is tried as `tip`, then as a number,
 * then as a hash; an unmatched argument is a usage error, and a null RPC result is reported as
 * not-found. The block goes out as data, then as key-value detail, then its transactions as a
 * table when present.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.core.requireObject
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.out.Render
import org.caltarex.jz.out.arr
import org.caltarex.jz.out.get
import org.caltarex.jz.out.str

/** `jz block <height|hash|tip> [--txs]`, paired with getBlockByHash/Number/Tip. */
class BlockCmd : CliktCommand("block") {
    private val ctx by requireObject<JzContext>()
    private val ref by argument("HEIGHT|HASH|tip")
    private val txs by option("--txs", help = "Include the transactions").flag()

    override fun help(context: Context) = "One block by height, hash or `tip`; --txs lists its transactions"

    override fun run() {
        val block = when {
            ref == "tip" -> {
                val tip = ctx.chain.rpc("caltarex_getTip")
                // The tip call takes no transactions flag, so with --txs the block is fetched
                // again by the tip's hash.
                if (txs) {
                    val hash = tip.str("hash")
                    ctx.chain.rpc("caltarex_getBlockByHash", params(hash, true))
                } else {
                    tip
                }
            }
            // An all-digit string that fits in a Long is taken as a height; a 64-digit one
            // overflows, yields null and falls through to the hash check.
            ref.toLongOrNull() != null -> ctx.chain.rpc(
                "caltarex_getBlockByNumber", params(ref.toLong(), txs),
            )
            isHash(ref) -> ctx.chain.rpc("caltarex_getBlockByHash", params(ref, txs))
            else -> throw JzException(
                ExitCodes.USAGE, "usage", "expected a height, a 64-hex hash or 'tip'",
            )
        } ?: throw JzException(ExitCodes.NOT_FOUND, "not-found", "no block $ref")

        ctx.out.data(block)
        ctx.out.kv(Render.blockDetail(ctx, block))

        // Without a transactions array, output ends after the detail view.
        val txList = block["transactions"].arr() ?: return
        ctx.out.line()
        ctx.out.table(Render.txHeader, txList.map { Render.txRow(ctx, it) })
    }
}
