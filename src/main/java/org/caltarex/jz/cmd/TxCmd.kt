/*
 * Defines a Clikt subcommand that checks a transaction hash, fetches that transaction from the
 * chain client either once or by waiting for finality, and prints both the raw result and a
 * key-value rendering, failing with a not-found error when nothing usable comes back.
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

import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.out.Render
import org.caltarex.jz.out.str

class TxCmd : CliktCommand("tx") {
    override fun help(context: Context) = "One transaction by hash; --wait blocks until it is final (exit 7 on timeout)"

    private val ctx by requireObject<JzContext>()

    private val hash by argument("HASH")
    private val wait by option("--wait", help = "Wait for finality").flag()
    private val waitTimeout by option("--wait-timeout", metavar = "SEC",
        help = "Give up after this long").int().default(180)

    override fun run() {
        val h = hash
        if (!isHash(h)) throw JzException(ExitCodes.USAGE, "usage", "expected a 64-hex transaction hash")
        // The timeout is given in seconds and converted to milliseconds in Long arithmetic, so the
        // default 180 becomes 180000L and large values cannot overflow Int.
        val transaction = if (wait) ctx.chain.waitForFinality(h, waitTimeout * 1000L)
        else ctx.chain.rpc("caltarex_getTransactionByHash", params(h))
        // A null result and a status of UNKNOWN are both reported as not found.
        if (transaction == null || str(transaction, "status") == "UNKNOWN")
            throw JzException(ExitCodes.NOT_FOUND, "not-found", "no transaction $hash",
                hint = "a pending transaction appears once a node has it; a final one is on the explorer")
        ctx.out.data(transaction)
        ctx.out.kv(Render.txDetail(ctx, transaction))
    }
}
