package org.caltarex.jz

import org.caltarex.jz.api.KeyInfo
import org.caltarex.jz.platform.Platform

/**
 * Interactive helpers for passwords and confirmations.
 */
internal object Prompts {
    /**
     * Ask for a password on the terminal, or take it from the password file
     * (first line).
     */
    fun password(
        ctx: JzContext,
        prompt: String,
        confirm: Boolean = false,
    ): String {
        // A password file, when set, always wins over the terminal, even if one is attached.
        ctx.passwordFile?.let { f ->
            if (!Platform.exists(f)) {
                throw JzException(exitCode = ExitCodes.WALLET, kind = "password", message = "password file not found: $f")
            }
            // Only the first line counts, with a trailing CR dropped so CRLF files work; an empty
            // first line is refused.
            val p = Platform.readText(f).lineSequence().firstOrNull()?.trimEnd('\r').orEmpty()
            if (p.isEmpty()) {
                throw JzException(exitCode = ExitCodes.WALLET, kind = "password", message = "password file is empty: $f")
            }
            return p
        }
        val first =
            Platform.readPassword("$prompt: ")
                ?: throw JzException(
                    exitCode = ExitCodes.WALLET,
                    kind = "password",
                    message = "no terminal to ask for the password",
                    hint = "pass --password-file FILE or set JZ_PASSWORD_FILE (first line = password)",
                )
        // An empty password is refused from the terminal too, same as from a file.
        if (first.isEmpty()) {
            throw JzException(exitCode = ExitCodes.WALLET, kind = "password", message = "empty password refused")
        }
        if (confirm) {
            // If the second read yields null it counts as empty, which never equals the non-empty
            // first entry.
            val second = Platform.readPassword("Repeat password: ").orEmpty()
            if (first != second) {
                throw JzException(exitCode = ExitCodes.WALLET, kind = "password", message = "passwords do not match")
            }
        }
        return first
    }

    /**
     * Open a wallet with its password. A mnemonic wallet whose derived
     * address does not match the stored one is reopened with its BIP39
     * passphrase; the derived address is the check, and a mismatch is a
     * distinct error that signs and sends nothing.
     */
    fun unlock(
        ctx: JzContext,
        w: WalletFile,
    ): Pair<String, KeyInfo> {
        val pw = password(ctx, "Password for wallet '${w.name}'")
        val plain = ctx.wallets.open(w, pw)
        // Only mnemonic wallets with a stored address are checked; otherwise the first open is
        // returned as is.
        if (w.isMnemonic && w.address.isNotEmpty() &&
            !plain.second.checksumAddress.equals(w.address, ignoreCase = true)
        ) {
            // Unlike the password file, an empty first line here is used as an empty passphrase
            // rather than falling back to the terminal.
            val pp =
                Platform.env("JZ_PASSPHRASE_FILE")?.let { f ->
                    if (!Platform.exists(f)) {
                        throw JzException(ExitCodes.WALLET, "passphrase", "passphrase file not found: $f")
                    }
                    Platform.readText(f).lineSequence().firstOrNull()?.trimEnd('\r').orEmpty()
                }
                    ?: Platform.readPassword("BIP39 passphrase for wallet '${w.name}': ")
                    ?: throw JzException(
                        exitCode = ExitCodes.WALLET,
                        kind = "passphrase",
                        message = "wallet '${w.name}' was created with a BIP39 passphrase and there is no terminal to ask for it",
                        hint = "set JZ_PASSPHRASE_FILE (first line = passphrase)",
                    )
            val withPp = ctx.wallets.open(w, pw, pp)
            // Addresses are compared ignoring case, so checksum casing alone never causes a
            // mismatch.
            if (!withPp.second.checksumAddress.equals(w.address, ignoreCase = true)) {
                throw JzException(
                    exitCode = ExitCodes.WALLET,
                    kind = "passphrase",
                    message = "that passphrase does not give this wallet's address ${w.address}",
                    hint = "check the passphrase; nothing was signed or sent",
                )
            }
            return withPp
        }
        return plain
    }

    /**
     * Ask a yes/no question. Refuses outright without a terminal unless
     * `--yes` was given.
     */
    fun confirm(
        ctx: JzContext,
        question: String,
    ): Boolean {
        // --yes answers yes before any terminal check.
        if (ctx.yes) return true
        if (!Platform.stdinIsTty()) {
            throw JzException(
                exitCode = ExitCodes.USAGE,
                kind = "confirm",
                message = "confirmation needed but no terminal",
                hint = "add --yes to confirm non-interactively",
            )
        }
        // End of input (null) counts as no.
        val answer = Platform.readLine("$question [y/N] ") ?: return false
        // Only y or yes, in any case and ignoring surrounding spaces, is yes; an empty answer is
        // no.
        return answer.trim().lowercase() in setOf("y", "yes")
    }

    /**
     * For any irreversible act: the caller supplies the exact string that
     * must be typed. A mismatch cancels; no terminal refuses unless `--yes`.
     */
    fun typed(
        ctx: JzContext,
        word: String,
        why: String,
    ) {
        if (ctx.yes) return
        if (!Platform.stdinIsTty()) {
            throw JzException(exitCode = ExitCodes.USAGE, kind = "confirm", message = "$why needs a terminal", hint = "add --yes to confirm non-interactively")
        }
        val answer = Platform.readLine("$why — type '$word' to continue: ")
        // The match is exact and case-sensitive after trimming; end of input also cancels.
        if (answer?.trim() != word) {
            throw JzException(exitCode = ExitCodes.USAGE, kind = "confirm", message = "cancelled")
        }
    }
}
