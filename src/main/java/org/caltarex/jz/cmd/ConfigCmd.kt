/*
 * Implements the `jz config` command group: `show` reports the active settings and every profile,
 * `path` prints the config file location, and `init` writes the default config file. Each
 * subcommand gets its `JzContext` through `requireObject`, so a parent command must store that
 * object in the Clikt context before these run. Output goes through `ctx.out`. `show` passes the
 * same facts twice: once as a single JSON object through `data`, then as key/value lines and a
 * table.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.config.Profiles
import org.caltarex.jz.platform.Platform

/** `jz config` — inspect and create the TOML config that holds network profiles. */
internal class ConfigCmd : CliktCommand(name = "config") {
    override fun help(context: Context) = "Show, locate or create jz.toml (profiles and defaults)"

    init {
        // Clikt sends `jz config <name>` to the matching subcommand object registered here.
        subcommands(Show(), Path(), Init())
    }

    /**
     * The group itself has no work of its own, so a bare `jz config` only routes to a subcommand.
     */
    override fun run() = Unit

    /** Print the effective configuration, the active network profile and all known profiles. */
    class Show : CliktCommand(name = "show") {
        private val ctx by requireObject<JzContext>()
        override fun help(context: Context) =
            "Effective settings: active profile, where it came from, all known profiles"

        override fun run() {
            val s = ctx.settings
            // Profiles come from the config path stored in the active settings, not from
            // `Profiles.configPath()`, so the list matches the file the settings were built from.
            val profiles = Profiles.all(Profiles.load(s.configPath))
            ctx.out.data(buildJsonObject {
                put("config", s.configPath)
                put("configExists", s.configExists)
                put("source", s.source)
                put("profile", buildJsonObject {
                    put("name", s.profile.name)
                    put("node", s.profile.node)
                    put("networkId", s.profile.networkId)
                    put("nodeDir", s.profile.nodeDir)
                })
                put("defaultWallet", s.defaultWallet)
                // Each profile becomes a nested object keyed by its name.
                put("profiles", buildJsonObject {
                    profiles.values.forEach { p ->
                        put(p.name, buildJsonObject {
                            put("node", p.node)
                            put("networkId", p.networkId)
                        })
                    }
                })
            })
            ctx.out.kv(listOf(
                "config file" to s.configPath + if (s.configExists) "" else "  (not present — jz config init)",
                "active profile" to "${s.profile.name}  (from ${s.source})",
                "node" to s.profile.node,
                "network id" to (s.profile.networkId ?: "unknown — not checked"),
                "node dir" to (s.profile.nodeDir ?: "-"),
                "default wallet" to s.defaultWallet,
            ))
            ctx.out.line()
            ctx.out.table(
                header = listOf("profile", "node", "network id"),
                rows = profiles.values.map { listOf(it.name, it.node, it.networkId ?: "-") },
            )
        }
    }

    /** Print just the config file path. */
    class Path : CliktCommand(name = "path") {
        private val ctx by requireObject<JzContext>()
        override fun help(context: Context) = "Print the config file path"
        override fun run() = ctx.out.scalar(Profiles.configPath())
    }

    /** Write a starter `jz.toml` with the built-in profiles. */
    class Init : CliktCommand(name = "init") {
        private val ctx by requireObject<JzContext>()
        private val force by option("--force", help = "Overwrite an existing file").flag()
        override fun help(context: Context) =
            "Write a jz.toml with the built-in profiles (mainnet, testnet, local)"

        override fun run() {
            val path = Profiles.configPath()
            // The existence check only blocks the write when `--force` is absent; with `--force`
            // the file is replaced.
            if (Platform.exists(path) && !force) {
                // The error carries the usage exit code, the `config` topic, the conflicting path
                // and a hint.
                throw JzException(
                    ExitCodes.USAGE, "config", "$path exists",
                    "use --force to overwrite it",
                )
            }
            Platform.writeText(path, Profiles.defaultConfig())
            // The written path is also passed as a JSON string through `data`, before the success
            // message.
            ctx.out.data(JsonPrimitive(path))
            ctx.out.success("wrote $path")
        }
    }
}
