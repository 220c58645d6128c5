package org.caltarex.jz.config

import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.platform.Platform

/**
 * Network profiles & resolution. By default Jz talks to the mainnet profile. Override the node
 * per-invocation with `--node <url>` / `JZ_NODE`, switch with `--profile` / `JZ_PROFILE`, or set
 * `default_profile` in the user config for something non-default.
 */
object Profiles {

    /** Built-in defaults list. */
    val builtIn: List<Profile> = listOf(
        Profile(
            name = "mainnet",
            node = "https://explorer.ledger.example",
            networkId = "caltarex",
        ),
        Profile(
            name = "testnet",
            node = "https://testnet.ledger.example",
            networkId = "caltarex-testnet",
        ),
        Profile(
            name = "local",
            node = "http://localhost:7019",
            networkId = "caltarex",
        ),
    )

    /** Location of the user config file (`jz.toml` in the platform config dir). */
    fun configPath(): String = Platform.joinPath(Platform.configDir(), "jz.toml")

    /** Load + parse the user config (empty map if absent). */
    fun load(path: String = configPath()): Map<String, Any> = Platform.exists(path).let { exists ->
        if (exists) Toml.parse(Platform.readText(path)) else emptyMap()
    }

    /** Built-in profiles overlaid with user-defined ones from a parsed [cfg]. */
    fun all(cfg: Map<String, Any>): Map<String, Profile> {
        // Built-ins go in first, so user profiles either replace one in place or follow after.
        // This insertion order is what the "known:" list in errors shows.
        val out = LinkedHashMap<String, Profile>()
        for (p in builtIn) out[p.name] = p
        // Takes the segment after "profiles." and before the next dot, so "profiles.testnet.node"
        // yields "testnet". Distinct ensures each profile is built once.
        for (n in cfg.keys.filter { it.startsWith("profiles.") }.map { it.removePrefix("profiles.").substringBefore('.') }.distinct()) {
            // A user profile named like a built-in inherits every field it leaves unset. A
            // brand-new profile must set node or this throws USAGE.
            val base = out[n]
            out[n] = Profile(
                name = n,
                node = profileValue(cfg, n, "node") ?: base?.node
                    ?: throw JzException(ExitCodes.USAGE, "config", "profile '$n' has no node = \"…\""),
                networkId = profileValue(cfg, n, "network_id") ?: base?.networkId,
                rpc = profileValue(cfg, n, "rpc") ?: base?.rpc,
                ws = profileValue(cfg, n, "ws") ?: base?.ws,
                nodeDir = profileValue(cfg, n, "node_dir") ?: base?.nodeDir,
            )
        }
        return out
    }

    /**
     * Resolve settings for one invocation. Precedence: `--node` (ad-hoc URL or profile name) >
     * `JZ_NODE` (same) > `--profile` > `JZ_PROFILE` > `default_profile` (user config, if set) >
     * built-in `mainnet`.
     */
    fun resolve(
        nodeOpt: String?,
        profileOpt: String?,
        configPath: String = configPath(),
    ): Settings {
        // Checked separately because load() hides absence behind an empty map.
        val exists = Platform.exists(configPath)
        val cfg = load(configPath)
        val profiles = all(cfg)
        val defaultWallet = cfg["default_wallet"]?.toString() ?: "main"
        // A blank variable counts as unset, so resolution falls through to the next source.
        val envNode = Platform.env("JZ_NODE")?.ifBlank { null }
        val envProfile = Platform.env("JZ_PROFILE")?.ifBlank { null }

        // The first non-null source wins. Its label becomes Settings.source.
        return when {
            nodeOpt != null -> Settings(adHoc(nodeOpt, profiles), defaultWallet, configPath, exists, "--node")
            envNode != null -> Settings(adHoc(envNode, profiles), defaultWallet, configPath, exists, "JZ_NODE")
            profileOpt != null -> resolveByName(profiles, configPath, defaultWallet, exists, profileOpt, "--profile")
            envProfile != null -> resolveByName(profiles, configPath, defaultWallet, exists, envProfile, "JZ_PROFILE")
            // Any value type is accepted and stringified.
            cfg["default_profile"] != null ->
                resolveByName(profiles, configPath, defaultWallet, exists, cfg["default_profile"].toString(), "default_profile")
            else -> resolveByName(profiles, configPath, defaultWallet, exists, "mainnet", "built-in")
        }
    }

    /** An ad-hoc node value: a known profile name, else a URL (built into a profile). */
    private fun adHoc(value: String, profiles: Map<String, Profile>): Profile {
        // A profile-name match is checked before URL parsing, so a profile named "local" shadows
        // nothing. The lookup uses the raw, untrimmed value.
        profiles[value]?.let { return it }
        val url = value.trim().trimEnd('/')
        // Ad-hoc URLs carry no network id.
        if (url.startsWith("http://") || url.startsWith("https://")) return Profile("custom", url, null)
        throw JzException(
            ExitCodes.USAGE, "config",
            "node must be an http(s) URL or a profile name, got '$value'",
        )
    }

    private fun resolveByName(
        profiles: Map<String, Profile>,
        configPath: String,
        defaultWallet: String,
        exists: Boolean,
        n: String,
        source: String,
    ): Settings {
        val profile = profiles[n] ?: throw JzException(
            ExitCodes.USAGE, "config", "unknown profile '$n'",
            "known: ${profiles.keys.joinToString(", ")} — add [profiles.$n] to $configPath",
        )
        return Settings(profile, defaultWallet, configPath, exists, source)
    }

    /**
     * A starter config with a few comments. It defaults to mainnet (which is also the built-in
     * default), with a testnet and local option alongside.
     */
    fun defaultConfig(): String {
        // The insertion order is kept, so the rendered file lists keys as written here.
        val table = linkedMapOf(
            "default_profile" to "mainnet",
            "default_wallet" to "main",
            "profiles.mainnet.node" to "https://explorer.ledger.example",
            "profiles.mainnet.network_id" to "caltarex",
            "profiles.testnet.node" to "https://testnet.ledger.example",
            "profiles.testnet.network_id" to "caltarex-testnet",
            "profiles.local.node" to "http://localhost:7019",
            "profiles.local.network_id" to "caltarex",
        )
        val comments = mapOf(
            "profiles.mainnet.node" to "REST <node>/api/v1, JSON-RPC <node>/rpc, WebSocket <node>/rpc/ws; optional rpc = / ws = overrides",
            "profiles.local.network_id" to "add node_dir = \"/opt/caltarex\" for jz node update / logs",
        )
        return Toml.render(table, comments)
    }

    /**
     * Missing keys give null so the caller can fall back to the base profile.
     */
    private fun profileValue(cfg: Map<String, Any>, n: String, k: String): String? =
        cfg["profiles.$n.$k"]?.toString()
}
