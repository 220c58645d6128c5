/*
 * Keeps each wallet as one pretty-printed JSON file under the store directory, named after the
 * wallet, with the secret held only in an encrypted vault produced by KeyOps. create validates the
 * name, refuses an existing file, derives the checksum address from the plaintext secret, encrypts
 * the secret and writes the file through render. load and list read files back through parse. open
 * is the only step that takes the password: it decrypts the vault and re-derives the key, so a
 * WalletFile from load or list does not hold the plaintext secret. Errors raised here are
 * JzException with the WALLET exit code, except a bad name, which uses USAGE.
 */
package org.caltarex.jz

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.caltarex.jz.api.KeyInfo
import org.caltarex.jz.api.KeyOps
import org.caltarex.jz.platform.Platform

/**
 * Persistent wallet store: one encrypted file per wallet under [dir].
 *
 * On-disk format (plaintext metadata, secret always inside `vault`):
 *
 * ```json
 * { "format": "caltarex-wallet", "v": 1,
 *   "name": …, "kind": "mnemonic"|…,
 *   "address": …, "createdAt": …,
 *   "vault": { … } }
 * ```
 *
 * A bare vault object (no `format` key, but with `ct`, `salt` and `iv`) is still
 * read as a mnemonic wallet with empty metadata. Writes always use the format above.
 */
class WalletStore(
    private val dir: String,
    private val keys: KeyOps,
) {
    /**
     * The same instance both renders and parses, so files written here are read back with the same
     * settings; pretty printing only changes layout.
     */
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
    }

    /**
     * The name is not checked here, only in create; for example, "main" maps to the directory
     * joined with "main.json".
     */
    fun path(name: String): String = Platform.joinPath(dir, "$name.json")

    /** All readable wallets in [dir], including bare vaults; unreadable files are skipped. */
    fun list(): List<WalletFile> =
        Platform.listFiles(dir)
            .filter { it.endsWith(".json") }
            .mapNotNull { p -> runCatching { parse(Platform.readText(p), p) }.getOrNull() }

    fun exists(name: String): Boolean = Platform.exists(path(name))

    fun load(name: String): WalletFile {
        val p = path(name)
        // Checks existence first so a missing wallet gets a hint; a file that exists but fails to
        // parse throws from parse instead.
        if (!Platform.exists(p)) {
            throw JzException(
                exitCode = ExitCodes.WALLET,
                kind = "wallet",
                message = "no wallet named '$name'",
                hint = "jz wallet list · jz wallet new --name $name · jz wallet import --name $name",
            )
        }
        return parse(Platform.readText(p), p)
    }

    fun create(name: String, kind: String, secret: String, password: String, passphrase: String): WalletFile {
        checkName(name)
        if (exists(name)) {
            throw JzException(
                exitCode = ExitCodes.WALLET,
                kind = "wallet",
                message = "wallet '$name' already exists",
                hint = "jz wallet remove $name first, or pick another --name",
            )
        }
        // Any kind other than the mnemonic constant is treated as a raw private key; deriving the
        // address before encrypting means a secret that KeyOps rejects fails before any file is
        // written.
        val address = if (kind == WalletFile.KIND_MNEMONIC) keys.fromMnemonic(secret, passphrase).checksumAddress
        else keys.fromPrivateKey(secret).checksumAddress
        val w = WalletFile(
            name = name,
            kind = kind,
            address = address,
            createdAt = Platform.nowIso(),
            vault = keys.encryptVault(secret, password),
            path = path(name),
        )
        // privateFile is requested because the file holds the encrypted secret.
        Platform.writeText(w.path, render(w), privateFile = true)
        return w
    }

    /** Decrypt [file] and re-derive its key; the [passphrase] applies to mnemonic wallets. */
    fun open(file: WalletFile, password: String, passphrase: String = ""): Pair<String, KeyInfo> {
        // Any exception from decryption gets the same message, so a wrong password and a damaged
        // vault cannot be told apart by message; the original exception stays as the cause.
        val secret = try {
            keys.decryptVault(file.vault, password)
        } catch (e: Exception) {
            throw JzException(
                exitCode = ExitCodes.WALLET,
                kind = "wallet",
                message = "cannot open wallet '${file.name}': wrong password or damaged vault",
                cause = e,
            )
        }
        // The passphrase is ignored for private-key wallets; for a mnemonic, a different
        // passphrase derives a different key without any error.
        val key = if (file.isMnemonic) keys.fromMnemonic(secret, passphrase) else keys.fromPrivateKey(secret)
        return secret to key
    }

    fun remove(file: WalletFile) {
        Platform.delete(file.path)
    }

    // ---- (de)serialization -----------------------------------------------

    fun render(w: WalletFile): String = json.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("format", WalletFile.FORMAT)
            put("v", WalletFile.VERSION)
            put("name", w.name)
            put("kind", w.kind)
            put("address", w.address)
            put("createdAt", w.createdAt)
            put("vault", w.vault)
        },
    )

    fun parse(text: String, path: String): WalletFile {
        val o = try {
            json.parseToJsonElement(text).jsonObject
        } catch (t: Throwable) {
            // Also covers valid JSON whose top level is not an object, since jsonObject throws for
            // it.
            throw JzException(exitCode = ExitCodes.WALLET, kind = "wallet", message = "$path is not a wallet file")
        }

        fun requireString(k: String): String =
            o[k]?.jsonPrimitive?.content
                ?: throw JzException(exitCode = ExitCodes.WALLET, kind = "wallet", message = "$path: missing '$k'")

        // A missing or different format value falls through to the bare-vault check.
        if (o["format"]?.jsonPrimitive?.content != WalletFile.FORMAT) {
            // Bare vault object without metadata: read it as a mnemonic wallet with empty fields.
            if (o["ct"] != null && o["salt"] != null && o["iv"] != null) {
                // Only the presence of ct, salt and iv is checked; the whole object becomes the
                // vault, and name, address and createdAt are left empty.
                return WalletFile(name = "", kind = WalletFile.KIND_MNEMONIC, address = "", createdAt = "", vault = o, path = path)
            }
            throw JzException(exitCode = ExitCodes.WALLET, kind = "wallet", message = "$path is not a caltarex-wallet file")
        }
        return WalletFile(
            name = requireString("name"),
            kind = requireString("kind"),
            address = requireString("address"),
            createdAt = requireString("createdAt"),
            vault = o["vault"]?.jsonObject
                ?: throw JzException(exitCode = ExitCodes.WALLET, kind = "wallet", message = "$path: missing vault"),
            path = path,
        )
    }

    private fun checkName(name: String) {
        // Example: "cold_1" passes; "" and any 41-character name fail, and so does "my wallet"
        // because of the space; isLetterOrDigit also admits non-ASCII letters and digits.
        if (name.isEmpty() || name.length > 40 || !name.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            throw JzException(
                exitCode = ExitCodes.USAGE,
                kind = "wallet",
                message = "wallet name must be 1–40 letters, digits, '-' or '_'",
            )
        }
    }

    companion object {
        fun primitive(v: String): JsonPrimitive = JsonPrimitive(v)
    }
}
