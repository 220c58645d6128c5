/*
 * Groups offline key subcommands under `jz key`, each taking the shared JzContext from a parent
 * command and using its keys service for every cryptographic step. Derive and Sign first obtain a
 * secret: a mnemonic from an option or a no-echo prompt, a wallet key after unlocking, or a raw
 * key from stdin. Verify and address only check what they are given. Derive, Verify and address
 * write both a structured `data` value and a readable form, while Sign writes one scalar. A parent
 * command must register a JzContext object before any subcommand runs.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.Prompts
import org.caltarex.jz.platform.Platform

/**
 * `jz key`: key tools (derive, sign, verify, address).
 */
class KeyCmd : CliktCommand(name = "key") {
    override fun help(context: Context) = "Key tools: derive from a mnemonic, sign and verify a hash, inspect an address"

    init {
        subcommands(Derive(), Sign(), Verify(), AddressCmd())
    }

    /**
     * The group itself does nothing; all work happens in the chosen subcommand.
     */
    override fun run() = Unit

    /** Derive the address (and optionally the key material) from a BIP39 mnemonic on the
     *  `m/0/0/0` path. */
    class Derive : CliktCommand(name = "derive") {
        override fun help(context: Context) =
            "Address and keys from a BIP39 phrase (Caltarex derivation, path m/0/0/0). Nothing touches the network."

        /**
         * Clikt's requireObject fails on access when no parent has set a JzContext, so this needs
         * the root command's setup.
         */
        private val ctx by requireObject<JzContext>()
        private val mnemonic by option("--mnemonic", help = "The phrase; prompted without echo when omitted", metavar = "\"12 or 24 words\"")
        private val passphrase by option("--passphrase", help = "Optional BIP39 passphrase (default: none)").default("")
        private val reveal by option("--reveal", help = "Also print the private key (asks for confirmation)").flag()

        override fun run() {
            // The option comes first, then a hidden prompt. When the prompt yields null (for
            // example, with no terminal), the command stops with a usage error.
            val m = mnemonic ?: Platform.readPassword("Mnemonic: ")
                ?: throw JzException(ExitCodes.USAGE, "usage", "pass --mnemonic or run in a terminal")
            // An empty passphrase, the default, means no BIP39 passphrase.
            val k = ctx.keys.fromMnemonic(ctx.keys.normalizeMnemonic(m), passphrase)
            // Confirmation is requested after derivation but before any output is written.
            if (reveal) Prompts.typed(ctx, "reveal", "This prints the PRIVATE KEY")
            ctx.out.data(buildJsonObject {
                put("address", k.checksumAddress)
                put("publicKey", k.publicKeyHex)
                put("path", "m/0/0/0")
                if (reveal) put("privateKey", k.privateKeyHex)
            })
            // These are the same fields as the data object above; when adding one, keep both lists
            // in step.
            ctx.out.kv(buildList {
                add("address" to k.checksumAddress)
                add("public key" to k.publicKeyHex)
                add("path" to "m/0/0/0")
                if (reveal) add("private key" to k.privateKeyHex)
            })
        }
    }

    /** Sign a 32-byte hash as RFC-6979 low-S DER, Base64, with a wallet key or a raw key
     *  read from stdin. */
    class Sign : CliktCommand(name = "sign") {
        override fun help(context: Context) =
            "Sign a 32-byte hash (hex) with a wallet key: RFC-6979 low-S DER, Base64 — the node's signature format"

        private val ctx by requireObject<JzContext>()
        private val hash by option("--hash", help = "32-byte digest to sign", metavar = "HEX").required()
        private val wallet by option("--wallet", help = "Wallet whose key signs (default: default_wallet)", metavar = "NAME")
        private val privateKeyStdin by option(
            "--private-key-stdin", help = "Read a raw private key (hex) from stdin instead of a wallet",
        ).flag()

        override fun run() {
            // Only a lowercase "0x" prefix is stripped, so "0X…" fails the length check. "0x" plus
            // 64 hex characters leaves 64 and passes; 63 characters are rejected.
            val h = hash.removePrefix("0x")
            // Both upper- and lower-case hex letters are accepted.
            if (h.length != 64 || !h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
                throw JzException(ExitCodes.USAGE, "usage", "--hash must be 64 hex characters")
            val priv = if (privateKeyStdin) {
                // Only the first stdin line is read, and it is trimmed. End of input gives a usage
                // error.
                readlnOrNull()?.trim() ?: throw JzException(ExitCodes.USAGE, "usage", "no private key on stdin")
            } else {
                // Without --wallet, the name configured in settings is used.
                val w = ctx.wallets.load(wallet ?: ctx.settings.defaultWallet)
                Prompts.unlock(ctx, w).second.privateKeyHex
            }
            // The hash is passed to the keys service without its prefix.
            ctx.out.scalar(ctx.keys.signHash(h, priv))
        }
    }

    /** Verify a Base64 DER signature over a 32-byte hash against a compressed public key. */
    class Verify : CliktCommand(name = "verify") {
        override fun help(context: Context) =
            "Verify a Base64 DER signature over a 32-byte hash against a compressed public key"

        private val ctx by requireObject<JzContext>()
        private val hash by option("--hash", metavar = "HEX").required()
        private val signature by option("--signature", metavar = "BASE64").required()
        private val publicKey by option("--public-key", metavar = "HEX").required()

        override fun run() {
            // Unlike Sign, the inputs go to the keys service unchecked.
            val ok = ctx.keys.verifyHash(hash, signature, publicKey)
            // The result is printed in both forms before the failure is thrown, so output still
            // appears when the exit code is TX_REJECTED.
            ctx.out.data(JsonPrimitive(ok))
            ctx.out.line(if (ok) "valid" else "INVALID")
            if (!ok) throw JzException(ExitCodes.TX_REJECTED, "signature", "signature does not verify")
        }
    }

    /** The checksum form and validity of an address, or the address of a compressed public
     *  key. */
    class AddressCmd : CliktCommand(name = "address") {
        override fun help(context: Context) =
            "Checksum form and validity of an address, or the address of a compressed public key"

        private val ctx by requireObject<JzContext>()
        private val value by argument(name = "PUBKEY|ADDRESS")

        override fun run() {
            val v = value.trim()
            // 66 hex characters after an optional "0x" is read as a 33-byte compressed public key
            // and turned into an address. Any other length is treated as an address.
            val addr = if (v.removePrefix("0x").length == 66) ctx.keys.addressOfPublicKey(v) else v
            if (!ctx.keys.isValidAddress(addr)) throw JzException(ExitCodes.USAGE, "address", "not a valid address: $value")
            val checksum = ctx.keys.checksumAddress(addr)
            // A checksum match wins first, so an input that is both all-lowercase and equal to its
            // checksum form reports "checksum form".
            val case = when (addr) {
                checksum -> "checksum form"
                addr.lowercase() -> "lower-case form"
                else -> "MIXED CASE WITH WRONG CHECKSUM"
            }
            ctx.out.data(buildJsonObject {
                // "valid" is always true here because invalid input has already thrown.
                // checksumMatches is false only for mixed case that differs from the checksum
                // form.
                put("address", checksum); put("valid", true); put("checksumMatches", addr == checksum || addr.lowercase() == addr)
            })
            // The checksum form is shown, never the raw input.
            ctx.out.kv(listOf("address" to checksum, "input" to case))
        }
    }
}
