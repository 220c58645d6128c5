package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.parameters.arguments.argument
import org.caltarex.jz.JzContext
import org.caltarex.jz.out.str

/**nonce  ADDRESS
 * Print the account nonce (caltarex_getNonce) to sign the NEXT transaction with, as one value;
 * "0" when the node returns none. */
class NonceCmd : CliktCommand("nonce") {

    override fun help(context: Context): String =
         "The nonce to sign the NEXT transaction with, one value"

    /**
     * Read lazily from the parent command's context object, so run fails if no JzContext was set.
     */
    private val ctx by requireObject<JzContext>()
    private val address by argument("ADDRESS")

    override fun run() = with(ctx) {
        // The address goes through requireAddress before the RPC call, and a missing nonce prints
        // "0" instead of an empty value.
        out.scalar(chain.rpc("caltarex_getNonce", params(requireAddress(address))).str() ?: "0")
    }
}
