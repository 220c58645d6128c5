/*
 * Manages local wallets through six Clikt subcommands, each of which reads a shared JzContext
 * through requireObject, so a parent command must have stored that object before any of them runs.
 * New and Import share one order of steps: check that the name is free, read an optional BIP39
 * passphrase, gather the secret, ask for a new password, then pass kind, secret, password and
 * passphrase to ctx.wallets.create. ListCmd, Show, Export and Remove work on files that already
 * exist, and only Show --verify and Export --reveal unlock a vault through Prompts.unlock. Most
 * outputs are sent twice, as a JSON value through ctx.out.data and as human-readable lines.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.Prompts
import org.caltarex.jz.WalletFile
import org.caltarex.jz.platform.Platform

/**
 * `jz wallet …` — local wallets, one encrypted file per wallet.
 *
 * `new` generates the phrase locally and **prints it once**. `import` stores a
 * phrase, a raw key, or an SDK vault blob. `export` writes the jz wallet file
 * or its bare SDK vault blob elsewhere (the password is unchanged), or reveals
 * the secret after unlocking and a typed confirmation.
 */
class WalletCmd : CliktCommand(name = "wallet") {
    override fun help(context: Context): String =
        "Local wallets: an encrypted file per wallet under the config directory (PBKDF2 + AES-256-GCM, the same vault\n" +
            "format as the Caltarex SDKs). Keys never leave this machine."

    init {
        subcommands(New(), Import(), ListCmd(), Show(), Export(), Remove())
    }

    /**
     * The group does no work of its own; the chosen subcommand does it all.
     */
    override fun run() = Unit

    class New : CliktCommand(name = "new") {
        override fun help(context: Context): String = "Generate a fresh mnemonic and store it encrypted; the phrase is shown ONCE"
        /**
         * requireObject is resolved when ctx is first read in run, and it fails there if no
         * JzContext was placed in the Clikt context.
         */
        private val ctx by requireObject<JzContext>()
        private val name by option("--name", help = "Wallet name (default: default_wallet from jz.toml, else 'main')")
        /**
         * The word count is not range-checked here; any int is passed straight to
         * generateMnemonic.
         */
        private val words by option("--words", help = "12 or 24 words").int().default(12)
        private val passphrase by option("--passphrase", help = "Also ask for a BIP39 passphrase (not stored; needed on every use)").flag()
        private val hidePhrase by option("--no-show", help = "Do not print the phrase (you must have another backup)").flag()

        override fun run() {
            val n = name ?: ctx.settings.defaultWallet
            // The name is checked before the phrase is generated and before any prompt, so a taken
            // name fails without asking for passwords.
            if (ctx.wallets.exists(n)) throw JzException(ExitCodes.WALLET, "wallet", "wallet '$n' already exists",
                hint = "pick another --name or jz wallet remove $n")
            val mnemonic = ctx.keys.generateMnemonic(words)
            // The passphrase is read only with --passphrase, and a null from readPassword becomes
            // a WALLET error; without the flag, create receives an empty string.
            val pp = if (passphrase) Platform.readPassword("BIP39 passphrase: ")
                ?: throw JzException(ExitCodes.WALLET, "passphrase", "no terminal for the passphrase") else ""
            val password = Prompts.password(ctx, "New password for wallet '$n'", confirm = true)
            val w = ctx.wallets.create(n, WalletFile.KIND_MNEMONIC, mnemonic, password, pp)
            // The phrase goes into the JSON output unless --no-show is set, and this mirrors the
            // printed block below.
            ctx.out.data(buildJsonObject {
                put("name", w.name); put("address", w.address); put("file", w.path)
                if (!hidePhrase) put("mnemonic", mnemonic)
            })
            ctx.out.success("wallet '${w.name}' created")
            ctx.out.kv(listOf("address" to w.address, "file" to w.path))
            if (!hidePhrase) {
                ctx.out.line(); ctx.out.line("Recovery phrase — write it down, it is shown only now and is NOT in the file:")
                ctx.out.line(); ctx.out.line("    $mnemonic"); ctx.out.line()
            }
        }
    }

    class Import : CliktCommand(name = "import") {
        override fun help(context: Context): String = "Store an existing mnemonic, private key or SDK vault blob as a wallet"
        private val ctx by requireObject<JzContext>()
        private val name by option("--name", help = "Wallet name (default: default_wallet)")
        private val mnemonic by option("--mnemonic", metavar = "\"words\"",
            help = "BIP39 phrase (prompted without echo when none of the sources is given)")
        private val privateKey by option("--private-key", help = "Raw secp256k1 private key", metavar = "HEX")
        private val vaultFile by option("--vault-file", help = "An SDK vault blob {v,salt,iv,ct} or a jz wallet file; its password is asked", metavar = "FILE")
        private val passphrase by option("--passphrase", help = "Ask for a BIP39 passphrase (mnemonic wallets)").flag()

        override fun run() {
            val n = name ?: ctx.settings.defaultWallet
            if (ctx.wallets.exists(n)) throw JzException(ExitCodes.WALLET, "wallet", "wallet '$n' already exists")
            val pp = if (passphrase) Platform.readPassword("BIP39 passphrase: ")
                ?: throw JzException(ExitCodes.WALLET, "passphrase", "no terminal for the passphrase") else ""
            // The delegated options are copied into locals because Kotlin cannot smart-cast
            // delegated properties, and the when branches need non-null values.
            val vaultPath = vaultFile; val keyHex = privateKey
            val kind: String; val secret: String
            // The sources are tried in a fixed order of vault file, then private key, then
            // mnemonic; if more than one is given, the later ones are ignored.
            when {
                vaultPath != null -> {
                    if (!Platform.exists(vaultPath)) throw JzException(ExitCodes.WALLET, "wallet", "file not found: $vaultPath")
                    // The file is parsed before the password prompt, so a missing or malformed
                    // file fails before the user types anything.
                    val parsed = ctx.wallets.parse(Platform.readText(vaultPath), vaultPath)
                    val pw = Prompts.password(ctx, "Password of $vaultPath")
                    // Any exception from decryption becomes one WALLET error that keeps the
                    // original as its cause.
                    val s = try { ctx.keys.decryptVault(parsed.vault, pw) } catch (e: Exception) {
                        throw JzException(ExitCodes.WALLET, "vault", "cannot decrypt $vaultPath: wrong password or damaged blob", cause = e)
                    }
                    // A stored privateKey hint wins; otherwise the decrypted text decides.
                    kind = if (parsed.kind == WalletFile.KIND_PRIVATE_KEY || (!ctx.keys.validateMnemonic(s) && ctx.keys.isValidPrivateKey(s))) WalletFile.KIND_PRIVATE_KEY else WalletFile.KIND_MNEMONIC
                    secret = s
                }
                // Only one leading "0x" is removed, and the hex is not validated at this point.
                keyHex != null -> { kind = WalletFile.KIND_PRIVATE_KEY; secret = keyHex.removePrefix("0x") }
                else -> {
                    // With no source option given, the phrase is prompted without echo; a null
                    // from that prompt is reported as a usage error.
                    val phrase = mnemonic ?: Platform.readPassword("Mnemonic: ")
                        ?: throw JzException(ExitCodes.USAGE, "usage", "give --mnemonic, --private-key or --vault-file")
                    kind = WalletFile.KIND_MNEMONIC; secret = ctx.keys.normalizeMnemonic(phrase)
                }
            }
            // The new password is asked only after the secret was obtained, so a failed decryption
            // never reaches this prompt.
            val password = Prompts.password(ctx, "New password for wallet '$n'", confirm = true)
            val w = ctx.wallets.create(n, kind, secret, password, pp)
            ctx.out.data(buildJsonObject {
                put("name", w.name); put("address", w.address); put("kind", w.kind); put("file", w.path)
            })
            ctx.out.success("wallet '${w.name}' imported (${w.kind})")
            ctx.out.kv(listOf("address" to w.address, "file" to w.path))
        }
    }

    class ListCmd : CliktCommand(name = "list") {
        override fun help(context: Context): String = "Wallets on this machine (no password needed)"
        private val ctx by requireObject<JzContext>()
        override fun run() {
            // The default is matched by name, so at most one listed wallet carries the marker.
            val all = ctx.wallets.list(); val def = ctx.settings.defaultWallet
            ctx.out.data(buildJsonArray {
                for (w in all) add(buildJsonObject {
                    put("name", w.name); put("address", w.address); put("kind", w.kind)
                    put("createdAt", w.createdAt); put("default", w.name == def)
                })
            })
            // The JSON array is emitted even when it is empty, and only the human-readable output
            // gets the hint.
            if (all.isEmpty()) { ctx.out.line("no wallets yet — jz wallet new"); return }
            ctx.out.table(listOf("name", "address", "kind", "created"),
                all.map { listOf(it.name + (if (it.name == def) " *" else ""), it.address, it.kind, it.createdAt.take(10)) })
        }
    }

    class Show : CliktCommand(name = "show") {
        override fun help(context: Context): String = "Address and file of a wallet; with --verify it opens the vault and re-derives the address"
        private val ctx by requireObject<JzContext>()
        private val name by argument("NAME").optional()
        private val verify by option("--verify", help = "Open the vault (asks the password) and check the stored address").flag()

        override fun run() {
            val w = ctx.wallets.load(name ?: ctx.settings.defaultWallet)
            // The address is re-derived only with --verify, using the key half of the unlock pair.
            // Both addresses are output side by side and are not compared here.
            val derived = if (verify) Prompts.unlock(ctx, w).second.checksumAddress else null
            ctx.out.data(buildJsonObject {
                put("name", w.name); put("address", w.address); put("kind", w.kind)
                put("createdAt", w.createdAt); put("file", w.path)
                if (derived != null) put("derivedAddress", derived)
            })
            ctx.out.kv(buildList {
                add("name" to w.name); add("address" to w.address); add("kind" to w.kind)
                add("created" to w.createdAt); add("file" to w.path)
                if (derived != null) add("derived" to derived)
            })
        }
    }

    class Export : CliktCommand(name = "export") {
        override fun help(context: Context): String = "Write the encrypted wallet file (or the bare SDK vault blob) elsewhere, or reveal the secret"
        private val ctx by requireObject<JzContext>()
        private val name by argument("NAME").optional()
        private val out by option("--out", help = "Destination file (default: print to stdout)", metavar = "FILE")
        private val blob by option("--blob", help = "Bare SDK vault blob {v,salt,iv,ct} instead of the jz wallet wrapper").flag()
        private val reveal by option("--reveal", help = "Decrypt and print the mnemonic / private key (asks for confirmation)").flag()
        /**
         * This formatter is used only for the bare --blob output, and it indents with two spaces.
         */
        private val json = Json { prettyPrint = true; prettyPrintIndent = "  " }

        override fun run() {
            val w = ctx.wallets.load(name ?: ctx.settings.defaultWallet)
            // --reveal returns early, so --out and --blob are ignored when it is set.
            if (reveal) {
                // The vault is unlocked before the typed confirmation, so a wrong password fails
                // before the user is asked to confirm.
                val (secret, key) = Prompts.unlock(ctx, w)
                Prompts.typed(ctx, "reveal", "This prints the SECRET of wallet '${w.name}' (${w.kind})")
                ctx.out.data(buildJsonObject {
                    put("name", w.name); put("kind", w.kind); put("address", key.checksumAddress); put("secret", secret)
                })
                // The label for the secret is the wallet kind itself.
                ctx.out.kv(listOf("address" to key.checksumAddress, w.kind to secret)); return
            }
            // --blob prints only the vault object, while the default is the full wallet file as
            // produced by ctx.wallets.render; both stay encrypted under the same password.
            val text = if (blob) json.encodeToString(JsonObject.serializer(), w.vault) else ctx.wallets.render(w)
            val dest = out
            if (dest != null) {
                Platform.writeText(dest, text, true)
                ctx.out.data(buildJsonObject { put("file", dest) })
                ctx.out.success("wrote $dest (encrypted; the password stays the same)")
            } else ctx.out.scalarRaw(text)
        }
    }

    class Remove : CliktCommand(name = "remove") {
        override fun help(context: Context): String = "Delete a wallet file (asks for confirmation; the phrase is your only backup)"
        private val ctx by requireObject<JzContext>()
        private val name by argument("NAME")
        override fun run() {
            // The wallet is loaded first, so an unknown name fails before any confirmation and the
            // prompt can show the address and path.
            val w = ctx.wallets.load(name)
            // Here the wallet name is passed where Export passes "reveal".
            Prompts.typed(ctx, name, "Deleting wallet '$name' (${w.address}, file ${w.path}) — not reversible")
            ctx.wallets.remove(w)
            // The output uses the name and path captured before removal.
            ctx.out.data(buildJsonObject { put("removed", name); put("file", w.path) })
            ctx.out.success("removed ${w.path}")
        }
    }
}
