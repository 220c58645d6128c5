/*
 * Implements the balance subcommand, which takes the parent's shared JzContext, queries the chain
 * over RPC for the given address and prints one bare value.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.parameters.arguments.argument
import org.caltarex.jz.JzContext
import org.caltarex.jz.out.str

/** `balance <addr>`: spendable balance as a bare value (script-friendly). */
class BalanceCmd : CliktCommand(name = "balance") {

    private val ctx by requireObject<JzContext>()
    private val address by argument("ADDRESS")

    override fun help(context: Context) = "Spendable balance of an address, one value (for scripts)"

    override fun run() = with(ctx) {
        // When the RPC result yields no string, "0" is printed instead, so scripts always get one
        // value.
        val bal = chain.rpc("caltarex_getBalance", params(requireAddress(address))).str() ?: "0"
        out.scalar(bal)
    }
}
