/*
 * Turns a recipient and amount from the command line into a transfer request for TxFlow.run,
 * pairing the JSON fields with a readable summary built from the same converted values.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.option

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.caltarex.jz.TxFlow

class SendCmd : WriteCmd("send") {
    override fun help(context: Context) = "Transfer JNZ: jz send 0xRECIPIENT 12.5 [--memo text]"
    private val to by argument("TO")
    private val amount by argument("AMOUNT")
    private val memo by option("--memo", help = "Optional data field (up to 256 bytes)", metavar = "TEXT")

    override fun run() {
        // The converted values, not the raw argument strings, feed both the fields and the
        // summary, so the two always describe the same transfer.
        val t = address(to, "TO")
        val a = amount(amount, "AMOUNT")
        TxFlow.run(
            ctx,
            TxFlow.Request(
                kind = "transfer",
                feeKind = "transfer",
                fields = buildJsonObject {
                    put("to", t)
                    put("amount", a)
                    // Without --memo the "data" key is left out entirely rather than sent empty.
                    memo?.let { put("data", it) }
                },
                summary = buildList {
                    // The summary shows the checksummed form, while the fields carry t unchanged.
                    add("to" to ctx.keys.checksumAddress(t))
                    add("amount" to ctx.keys.formatJnz(a))
                    memo?.let { add("memo" to it) }
                },
            ),
            options(),
        )
    }
}
