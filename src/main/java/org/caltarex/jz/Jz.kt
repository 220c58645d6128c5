/*
 * Defines the root `jz` command, which parses the global options and hands subcommands a shared
 * context built from them. `build` attaches every subcommand to a new `Jz`. Clikt runs the root
 * `run` before the chosen subcommand, so the `JzContext` in `currentContext.obj` is ready when
 * subcommands need it. `hoistGlobals` reorders raw arguments so global options move in front of
 * the subcommand name, which is where Clikt parses root options. This lets them be written
 * anywhere before `--`.
 */
package org.caltarex.jz

import com.github.ajalt.clikt.completion.CompletionCommand
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.obj
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.counted
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int

import org.caltarex.jz.api.Services
import org.caltarex.jz.cmd.AddressCmd
import org.caltarex.jz.cmd.BalanceCmd
import org.caltarex.jz.cmd.BlockCmd
import org.caltarex.jz.cmd.ConfigCmd
import org.caltarex.jz.cmd.InfoCmd
import org.caltarex.jz.cmd.KeyCmd
import org.caltarex.jz.cmd.NodeCmd
import org.caltarex.jz.cmd.NonceCmd
import org.caltarex.jz.cmd.SendCmd
import org.caltarex.jz.cmd.TokenCmd
import org.caltarex.jz.cmd.TokensCmd
import org.caltarex.jz.cmd.TxCmd
import org.caltarex.jz.cmd.ValidatorCmd
import org.caltarex.jz.cmd.ValidatorsCmd
import org.caltarex.jz.cmd.VectorsCmd
import org.caltarex.jz.cmd.VersionCmd
import org.caltarex.jz.cmd.WalletCmd
import org.caltarex.jz.cmd.WatchCmd
import org.caltarex.jz.out.Output

/**
 * Output goes through the injected `stdout` and `stderr` functions instead of the console
 * directly, so callers can capture it; `tty` is passed through to `Output` unchanged.
 */
class Jz(
    private val services: Services,
    private val stdout: (String) -> Unit,
    private val stderr: (String) -> Unit,
    private val tty: Boolean,
) : CliktCommand(name = "jz") {

    private val node by option("--node", metavar = "URL|PROFILE",
        help = "Node base URL (REST at /api/v1) or a profile name; env JZ_NODE")
    private val profile by option("--profile", metavar = "NAME",
        help = "Profile from jz.toml (mainnet, testnet, local, …); env JZ_PROFILE")
    private val json by option("--json", help = "Print the raw JSON instead of tables").flag()
    private val quiet by option("-q", "--quiet",
        help = "No informational output; errors still go to stderr").flag()
    /**
     * Also set by any value of the NO_COLOR environment variable.
     */
    private val noColor by option("--no-color", envvar = "NO_COLOR",
        help = "Disable colours").flag()
    /**
     * The value is in seconds and defaults to 15; a non-integer value is rejected during parsing.
     */
    private val timeout by option("--timeout", metavar = "SEC",
        help = "HTTP call timeout").int().default(15)
    /**
     * Counted, so `-vvv` gives 3, but `run` only checks `verbose > 0`, so every level above zero
     * acts the same.
     */
    private val verbose by option("-v", "--verbose",
        help = "Debug output on stderr").counted()
    private val yes by option("-y", "--yes",
        help = "Answer yes to confirmations (writes, reveals)").flag()
    private val passwordFile by option("--password-file", metavar = "FILE",
        envvar = "JZ_PASSWORD_FILE",
        help = "Read the wallet password from this file (first line) instead of prompting")

    override fun help(context: Context) =
        "Command-line client for the Caltarex blockchain: read the chain, watch it live, keep a local " +
            "wallet, send\ntransactions and look after a node. Keys never leave this machine; the node " +
            "only verifies.\n\n" +
            "Node selection: --node URL > JZ_NODE > --profile NAME > JZ_PROFILE > default_profile in " +
            "jz.toml > mainnet."

    override fun helpEpilog(context: Context) =
        "Docs: ${BuildInfo.HOMEPAGE}/docs   Source: ${BuildInfo.REPO}"

    override fun run() {
        // Reads every parsed option, so it must run after parsing; subcommands then reach these
        // settings only through this object.
        currentContext.obj = JzContext(
            out = Output(json, quiet, verbose > 0, noColor, tty, stdout, stderr),
            services = services,
            nodeOpt = node,
            profileOpt = profile,
            timeoutSec = timeout,
            yes = yes,
            passwordFile = passwordFile,
        )
    }

    companion object {
        /**
         * These options take no value; repeated short verbosity such as `-vv` is matched
         * separately by a regex in `hoistGlobals`.
         */
        private val globalFlags = setOf("--json", "-q", "--quiet", "--no-color", "-v", "--verbose", "-y", "--yes")
        /**
         * These options take a value, written either as the next argument or as `--name=value`.
         */
        private val globalValued = setOf("--node", "--profile", "--timeout", "--password-file")

        /**
         * The global options are root-level: `jz --json balance x` and
         * `jz balance --json x` mean the same. After `--` everything is
         * positional, so a wallet named `--timeout` can be addressed as
         * `jz balance -- --timeout`.
         */
        fun hoistGlobals(args: List<String>): List<String> {
            val global = mutableListOf<String>()
            val rest = mutableListOf<String>()
            var i = 0
            while (i < args.size) {
                val a = args[i]
                when {
                    // The `--` itself is kept along with everything after it, so the parser still
                    // treats those tokens as positional.
                    a == "--" -> { rest.addAll(args.subList(i, args.size)); break }
                    a in globalFlags || a.matches(Regex("-v+")) -> global.add(a)
                    // If a valued option is the last argument, this branch does not apply; it
                    // falls through to `rest`, and Clikt then reports the missing value.
                    a in globalValued && i + 1 < args.size -> {
                        // Advancing `i` here skips the value, so it is never re-classified; for
                        // example, `balance --node x w` becomes `--node x balance w`.
                        global.add(a); global.add(args[i + 1]); i++
                    }
                    // The `--timeout=30` form is a single token, so nothing extra is consumed.
                    globalValued.any { a.startsWith("$it=") } -> global.add(a)
                    else -> rest.add(a)
                }
                i++
            }
            // Both lists keep their original relative order, so positional arguments and repeated
            // options stay in sequence.
            return global + rest
        }

        /**
         * Returns the root command with all subcommands attached, ready for argument parsing.
         */
        fun build(services: Services, stdout: (String) -> Unit, stderr: (String) -> Unit, tty: Boolean): Jz {
            return Jz(services, stdout, stderr, tty).subcommands(
                InfoCmd(),
                BlockCmd(),
                TxCmd(),
                AddressCmd(),
                BalanceCmd(),
                NonceCmd(),
                ValidatorsCmd(),
                TokensCmd(),
                WatchCmd(),
                WalletCmd(),
                SendCmd(),
                TokenCmd(),
                ValidatorCmd(),
                NodeCmd(),
                VectorsCmd(),
                KeyCmd(),
                VersionCmd(),
                ConfigCmd(),
                CompletionCommand(
                    help = "Shell completion script: eval \"\$(jz completion bash)\"",
                    name = "completion",
                ),
            )
        }
    }
}
