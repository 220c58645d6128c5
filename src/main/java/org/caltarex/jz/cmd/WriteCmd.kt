package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.long

import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.TxFlow

/**
 * Base for commands that write: the wallet/fee/nonce/wait/dry-run options
 * handed to [org.caltarex.jz.TxFlow], plus the argument checks (a valid
 * address, a well-formed amount, a well-formed key).
 */
abstract class WriteCmd(name: String) : CliktCommand(name) {
    /**
     * Clikt's requireObject fails at access when no parent command has set a JzContext.
     */
    protected val ctx: JzContext by requireObject()

    private val wallet by option("--wallet", metavar = "NAME", help = "Wallet that signs (default: default_wallet)")
    private val fee by option("--fee", metavar = "JNZ",
        help = "Fee to pay; the node's minimum is used when lower, a fixed fee cannot be changed")
    private val nonce by option("--nonce", metavar = "N",
        help = "Explicit nonce (default: the node's next nonce for the sender)").long()
    private val wait by option("--wait", help = "Wait until the transaction is final").flag()
    private val waitTimeout by option("--wait-timeout", metavar = "SEC").int().default(180)
    private val dryRun by option("--dry-run", help = "Build and sign, print the request body, send nothing").flag()

    /**
     * The arguments are positional, so their order must follow the Options constructor.
     */
    protected fun options() = TxFlow.Options(wallet, fee, nonce, wait, waitTimeout, dryRun)

    /** Validate an address and return it in lowercase. Exit code 2 marks a usage error. */
    protected fun address(a: String, what: String): String {
        if (!ctx.keys.isValidAddress(a))
            throw JzException(ExitCodes.USAGE, "usage", "$what is not a valid address: $a")
        // Validation sees the address as typed; only the returned value is lowercased.
        return a.lowercase()
    }

    /** Validate a decimal amount and return it in its normalized form. */
    protected fun amount(a: String, what: String): String {
        if (!ctx.keys.isValidAmount(a))
            throw JzException(ExitCodes.USAGE, "usage",
                "$what must be a decimal amount (up to 8 decimals), got '$a'")
        return ctx.keys.normalizeAmount(a)
    }

    /** Validate a 33-byte compressed public key (optional `0x` prefix) and return its hex lowercased, without prefix. */
    protected fun key(k: String): String {
        // Only a lowercase "0x" is stripped, so input starting "0X" fails the length check.
        val h = k.removePrefix("0x")
        // Sixty-six hex characters make 33 bytes, and a leading 02 or 03 byte is the SEC1 prefix
        // of a compressed point; mixed-case hex is accepted here.
        val ok = h.length == 66 &&
            h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } &&
            h[0] == '0' && (h[1] == '2' || h[1] == '3')
        if (!ok) throw JzException(ExitCodes.USAGE, "usage",
            "--key must be a 33-byte compressed public key (66 hex chars starting 02 or 03)")
        return h.lowercase()
    }
}
