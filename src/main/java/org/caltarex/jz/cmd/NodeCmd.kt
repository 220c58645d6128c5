/*
 * Implements the `jz node` command group, where each subcommand reads JSON from the node through
 * `ctx.chain`, emits the raw result with `ctx.out.data`, then prints a key/value table with
 * `ctx.out.kv`. Conditions that scripts care about (not synchronized, unhealthy, update available)
 * are signalled by throwing `JzException` with an exit code after the output is written, so the
 * table is always shown first. The companion helpers are shared by the subcommands. `bundleDir`
 * locates the node bundle that `Update` and `Logs` work in, `versionFile` parses that bundle's
 * `VERSION` file, and `health` fetches the actuator health document used by `Status` and `Health`.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.Prompts
import org.caltarex.jz.out.bool
import org.caltarex.jz.out.get
import org.caltarex.jz.out.humanDuration
import org.caltarex.jz.out.intAt
import org.caltarex.jz.out.long
import org.caltarex.jz.out.longAt
import org.caltarex.jz.out.orDash
import org.caltarex.jz.out.str
import org.caltarex.jz.out.Render
import org.caltarex.jz.platform.Platform

// node diagnostics — `jz node …`.
//
// Health, sync and version readouts, update checking (the node's `/info/update` cache or the
// bundle's `update.sh --check`), and log tailing. `jz node update` *applies* an update only
// through the bundle's `update.sh`, behind a typed confirmation; on Windows it only prints
// the instructions.

class NodeCmd : CliktCommand(name = "node") {
    init {
        subcommands(
            Status(),
            Sync(),
            Version(),
            Health(),
            Peers(),
            Update(),
            Logs(),
        )
    }

    override fun help(context: Context) = "Look after a node: status, sync, version, health, update check/run, logs"

    /**
     * The group itself does nothing; all work happens in the chosen subcommand.
     */
    override fun run() {
    }

    class Status : CliktCommand(name = "status") {
        /**
         * The JzContext must already be registered as the Clikt context object by a parent
         * command, otherwise Clikt fails when the property is first read.
         */
        private val ctx by requireObject<JzContext>()

        override fun help(context: Context) = "Everything at a glance: version, sync, tip, peers, health, update availability"

        override fun run() {
            val info = ctx.chain.get("info")
            ctx.checkNode(info)
            val sync = ctx.chain.get("info/sync")
            val upd = ctx.chain.get("info/update")
            val up = ctx.chain.get("info/uptime")
            // The health fetch is wrapped in runCatching so a failing actuator endpoint yields
            // null and the table shows "unreachable" instead of aborting the whole status readout.
            val health = runCatching { NodeCmd.health(ctx) }.getOrNull()
            // The caltarex component's details serve only as a fallback peer count when the sync
            // response carries none.
            val nodeDetails = get(get(get(health, "components"), "caltarex"), "details")
            // Each of the five parts is written as JsonNull when its request returned nothing, so
            // the JSON shape stays fixed.
            ctx.out.data(
                buildJsonObject {
                    put("info", info ?: JsonNull)
                    put("sync", sync ?: JsonNull)
                    put("update", upd ?: JsonNull)
                    put("uptime", up ?: JsonNull)
                    put("health", health ?: JsonNull)
                },
            )
            val target = longAt(sync, "targetHeight")
            val tip = longAt(sync, "tipHeight")
            // Example: targetHeight 1050 and tipHeight 1000 give "  (50 behind)"; a missing height
            // or a tip at or above the target gives no suffix.
            val behind = if (target != null && tip != null && target > tip) "  (${target - tip} behind)" else ""
            val rows =
                buildList {
                    add("node" to ctx.settings.profile.node)
                    add(
                        "version" to
                            (orDash(str(info, "version")) + "  (protocol ${orDash(str(info, "protocolVersion"))})" +
                                when (bool(upd, "updateAvailable")) {
                                    true -> "   UPDATE AVAILABLE: ${str(upd, "latestVersion")}"
                                    false -> "   up to date"
                                    null -> ""
                                }),
                    )
                    add("network" to orDash(str(info, "networkId")))
                    add(
                        "sync" to
                            (
                                "${orDash(str(sync, "syncStatus"))}   tip ${orDash(tip)} / " +
                                    "${orDash(target)}$behind" +
                                    (intAt(sync, "stagedBlocks")?.takeIf { it > 0 }?.let { "   staged $it" } ?: "")
                            ),
                    )
                    // Peers come from the sync response first, then from the health details, else
                    // a dash.
                    add("peers" to orDash(intAt(sync, "peers") ?: intAt(nodeDetails, "peers")))
                    add(
                        "health" to
                            ((str(health, "status") ?: "unreachable") +
                                (str(get(get(health, "components"), "db"), "status")?.let { "   db $it" } ?: "") +
                                (longAt(get(get(get(health, "components"), "diskSpace"), "details"), "free")?.let { "   disk free ${it / 1_000_000_000} GB" } ?: "")),
                    )
                    // Uptime may arrive as a bare millisecond number or as an object with
                    // uptimeMs; `add` returns a non-null Boolean, so the elvis branch runs only
                    // when the bare form is absent, and with neither form there is no uptime row.
                    long(up)?.let { add("uptime" to humanDuration(it / 1000)) }
                        ?: longAt(up, "uptimeMs")?.let { add("uptime" to humanDuration(it / 1000)) }
                    add("node key" to orDash(str(info, "nodeKey")))
                }
            ctx.out.kv(rows)
            // Exit 4 when health is reported and is not UP
            if (str(health, "status") != null && str(health, "status") != "UP") {
                // Thrown only after the table is printed, so callers see the readout and still get
                // the NODE_BUSY exit code.
                throw JzException(ExitCodes.NODE_BUSY, "health", "health is ${str(health, "status")}")
            }
        }
    }

    class Sync : CliktCommand(name = "sync") {
        private val ctx by requireObject<JzContext>()

        override fun help(context: Context) = "Sync progress (exit 4 while not SYNCHRONIZED, for scripts)"

        override fun run() {
            val sync = ctx.chain.get("info/sync")
            ctx.out.data(sync ?: JsonNull)
            // Missing heights default to 0 so the row always renders numbers.
            val tip = longAt(sync, "tipHeight") ?: 0L
            val target = longAt(sync, "targetHeight") ?: 0L
            // Integer percentage: tip 999 of target 1000 gives 99; a zero target gives 0 instead
            // of dividing by zero.
            val pct = if (target > 0L) tip * 100 / target else 0L
            ctx.out.kv(
                listOf(
                    "status" to orDash(str(sync, "syncStatus")),
                    "tip" to "$tip of $target  ($pct %)",
                    "staged" to "${intAt(sync, "stagedBlocks") ?: 0}",
                    "peers" to "${intAt(sync, "peers") ?: 0}",
                ),
            )
            // Any status other than exactly SYNCHRONIZED, including a missing sync response, exits
            // NODE_BUSY after printing.
            if (str(sync, "syncStatus") != "SYNCHRONIZED") {
                throw JzException(ExitCodes.NODE_BUSY, "sync", "node is ${str(sync, "syncStatus") ?: "not synchronized"}")
            }
        }
    }

    class Version : CliktCommand(name = "version") {
        private val ctx by requireObject<JzContext>()

        override fun help(context: Context) = "Node version, protocol, and the newest published release the node knows of"

        override fun run() {
            val info = ctx.chain.get("info")
            val upd = ctx.chain.get("info/update")
            ctx.out.data(
                buildJsonObject {
                    put("version", str(info, "version"))
                    put("apiVersion", str(info, "apiVersion"))
                    put("protocolVersion", str(info, "protocolVersion"))
                    put("update", upd ?: JsonNull)
                },
            )
            val rows =
                buildList {
                    add("node" to orDash(str(info, "version")))
                    add("API" to orDash(str(info, "apiVersion")))
                    add("protocol" to orDash(str(info, "protocolVersion")))
                    // The release and update rows appear only when the node answered
                    // `info/update`.
                    if (upd != null) {
                        add(
                            "latest release" to
                                (orDash(str(upd, "latestVersion")) + (longAt(upd, "checkedAt")?.let { "   (checked ${Render.time(it)})" } ?: "")),
                        )
                        add(
                            "update" to
                                when (bool(upd, "updateAvailable")) {
                                    true -> "AVAILABLE — jz node update"
                                    false -> "none"
                                    null -> "check disabled"
                                },
                        )
                    }
                }
            ctx.out.kv(rows)
            // The exit code is UPDATE_AVAILABLE, and the release url from the node's update record
            // is passed as the extra argument.
            if (bool(upd, "updateAvailable") == true) {
                throw JzException(ExitCodes.UPDATE_AVAILABLE, "update", "update available: ${str(upd, "latestVersion")}", str(upd, "url"))
            }
        }
    }

    class Health : CliktCommand(name = "health") {
        private val ctx by requireObject<JzContext>()

        override fun help(context: Context) = "Spring actuator health (exit 4 unless UP)"

        override fun run() {
            // A null health response is treated as a network failure rather than an unhealthy
            // node.
            val h = health(ctx) ?: throw JzException(ExitCodes.NETWORK, "health", "no /actuator/health on ${ctx.settings.profile.node}")
            ctx.out.data(h)
            val rows =
                buildList {
                    add("status" to orDash(str(h, "status")))
                    (get(h, "components") as? JsonObject)?.forEach { (name, comp) ->
                        val detail = get(comp, "details")
                        add(
                            name to
                                (
                                    orDash(str(comp, "status")) +
                                        (detail?.let { "  " + Render.generic(it).take(4).joinToString("  ") { (k, v) -> "$k=$v" } } ?: "")
                                ),
                        )
                    }
                }
            ctx.out.kv(rows)
            // Unlike Status, a missing overall status also fails here, because null is not "UP".
            if (str(h, "status") != "UP") throw JzException(ExitCodes.NODE_BUSY, "health", "health is ${str(h, "status")}")
        }
    }

    class Peers : CliktCommand(name = "peers") {
        private val ctx by requireObject<JzContext>()

        override fun help(context: Context) = "Connected peer count (the node exposes no peer list)"

        override fun run() {
            // The elvis chain is lazy: the `caltarex_getInfo` RPC is called only when the sync
            // response has no peers, and 0 is printed when neither source has a count.
            val peers =
                intAt(ctx.chain.get("info/sync"), "peers")
                    ?: intAt(ctx.chain.rpc("caltarex_getInfo"), "peers")
                    ?: 0
            ctx.out.scalar("$peers")
        }
    }

    class Update : CliktCommand(name = "update") {
        private val ctx by requireObject<JzContext>()
        private val nodeDir by option("--node-dir", metavar = "DIR", help = "The node bundle directory (VERSION + update.sh)")
        private val run by option("--run", help = "Run update.sh (downloads, verifies the minisign signature, swaps the binary, restarts the service)").flag()
        private val rollback by option("--rollback", help = "Run update.sh --rollback (restore the previous version)").flag()

        override fun help(context: Context) = "Check for a newer node release (exit 10 when one exists); --run executes the bundle's update.sh after confirmation"

        override fun run() {
            val dir = bundleDir(ctx, nodeDir)
            // A missing or unreadable VERSION file leaves `installed` null rather than failing the
            // command.
            val installed = dir?.let { runCatching { versionFile(it) }.getOrNull() }
            // Both node requests are guarded so the update path still works against the bundle
            // when the node is down.
            val upd = runCatching { ctx.chain.get("info/update") }.getOrNull()
            val live = runCatching { ctx.chain.get("info") }.getOrNull()

            ctx.out.data(
                buildJsonObject {
                    put("bundleDir", dir)
                    put("installed", installed?.get("version"))
                    put("running", str(live, "version"))
                    put("update", upd ?: JsonNull)
                },
            )
            val rows =
                buildList {
                    add("bundle dir" to (dir ?: "not found — pass --node-dir or set node_dir in the profile"))
                    if (installed != null) {
                        add(
                            "installed" to
                                (orDash(installed["version"]) + "  (${orDash(installed["os"])}-${orDash(installed["arch"])}, ${orDash(installed["network"])})"),
                        )
                    }
                    add("running" to orDash(str(live, "version")))
                    if (upd != null) {
                        add(
                            "latest" to
                                (orDash(str(upd, "latestVersion")) + (longAt(upd, "checkedAt")?.let { "   (node checked ${Render.time(it)})" } ?: "")),
                        )
                    }
                }
            ctx.out.kv(rows)

            // Without a bundle directory, `--run` and `--rollback` are usage errors, and a plain
            // check falls back to the node's own cached update record.
            if (dir == null) {
                if (run || rollback) {
                    throw JzException(
                        ExitCodes.USAGE,
                        "update",
                        "cannot run update.sh without the bundle directory",
                        "pass --node-dir /path/to/caltarex-node-… or set node_dir in jz.toml",
                    )
                }
                if (bool(upd, "updateAvailable") == true) {
                    throw JzException(ExitCodes.UPDATE_AVAILABLE, "update", "update available: ${str(upd, "latestVersion")}", str(upd, "url"))
                }
                // A false flag means the node checked and found nothing; a null flag or no
                // response means there is nothing to report.
                ctx.out.line(if (bool(upd, "updateAvailable") == false) "up to date (per the node's own check)" else "no update information")
                return
            }
            // On Windows no script is run, even with `--run` or `--rollback`; only the
            // update-available exit code is still raised.
            if (Platform.isWindows()) {
                ctx.out.line("Windows: the bundle has no update script — download the new zip from the release page and replace caltarex.exe")
                if (bool(upd, "updateAvailable") == true) {
                    throw JzException(ExitCodes.UPDATE_AVAILABLE, "update", "update available: ${str(upd, "latestVersion")}", str(upd, "url"))
                }
                return
            }
            // The relative script path is resolved against `dir`, which is passed to Platform.run
            // as the directory to run in.
            val script = "./update.sh"
            // `rollback` is tested first, so passing both `--rollback` and `--run` performs a
            // rollback.
            when {
                rollback -> {
                    // The rollback runs only after the user passes the typed confirmation for
                    // "rollback".
                    Prompts.typed(ctx, "rollback", "Restore the previous node version in $dir (restarts the service)")
                    val rc = Platform.run(listOf("bash", script, "--rollback"), dir)
                    if (rc != 0) throw JzException(ExitCodes.UNEXPECTED, "update", "update.sh --rollback exited $rc")
                    ctx.out.success("rolled back")
                }
                !run -> {
                    ctx.out.line(ctx.out.dim("running: bash update.sh --check  (in $dir)"))
                    ctx.out.line()
                    val rc = Platform.run(listOf("bash", script, "--check"), dir)
                    // The script's exit status is mapped directly: 0 means current, a status equal
                    // to ExitCodes.UPDATE_AVAILABLE is propagated as that code, and anything else
                    // is unexpected.
                    when (rc) {
                        0 -> ctx.out.success("up to date")
                        ExitCodes.UPDATE_AVAILABLE -> throw JzException(ExitCodes.UPDATE_AVAILABLE, "update", "update available", "jz node update --run installs it (downloads, verifies the signature, restarts the service)")
                        else -> throw JzException(ExitCodes.UNEXPECTED, "update", "update.sh --check exited $rc")
                    }
                }
                else -> {
                    ctx.out.line(
                        "update.sh will: download the release for ${installed?.get("os")}-${installed?.get("arch")}, " +
                            "verify SHA256SUMS against the project's minisign key, keep the current files under .previous/, " +
                            "swap the binary and restart the service.",
                    )
                    // The install runs only after the user passes the typed confirmation for
                    // "update".
                    Prompts.typed(ctx, "update", "Update the node in $dir")
                    val rc = Platform.run(listOf("bash", script), dir)
                    // A failed install points the user to `--rollback`.
                    if (rc != 0) throw JzException(ExitCodes.UNEXPECTED, "update", "update.sh exited $rc", "jz node update --rollback restores the previous version")
                    ctx.out.success("updated — jz node status to verify")
                }
            }
        }
    }

    class Logs : CliktCommand(name = "logs") {
        private val ctx by requireObject<JzContext>()
        /**
         * Prints the last 200 lines unless -n is given.
         */
        private val lines by option("-n", "--lines", help = "How many lines").int().default(200)
        private val follow by option("-f", "--follow", help = "Keep printing new lines (Ctrl-C to stop)").flag()
        private val file by option("--file", metavar = "PATH", help = "Explicit log file")
        private val nodeDir by option("--node-dir", metavar = "DIR")
        /**
         * Any value other than warn or error selects AppInfo.log.
         */
        private val level by option("--level", help = "Which bundle log: info (default), warn or error").default("info")

        override fun help(context: Context) = "Tail the node's log file (-f to follow). Looks in ~/logs/*/AppInfo.log, the bundle dir and run/logs; or give --file"

        override fun run() {
            // An explicit `--file` takes precedence over discovery, but it is still checked for
            // existence on the next step.
            val path =
                file ?: discover() ?: throw JzException(
                    ExitCodes.NOT_FOUND,
                    "logs",
                    "no node log file found",
                    "under systemd use: journalctl -u caltarex-node -f   — or pass --file PATH",
                )
            if (!Platform.exists(path)) throw JzException(ExitCodes.NOT_FOUND, "logs", "no such file: $path")

            ctx.out.data(JsonPrimitive(path))
            // In JSON mode only the path is emitted; the initial tail is skipped.
            if (!ctx.out.json) {
                ctx.out.line(ctx.out.dim("== $path"))
                for (ln in Platform.tail(path, lines)) ctx.out.scalarRaw(ln)
            }
            if (!follow) return

            // Follow mode polls the file size every 500 ms and uses the last seen size as the byte
            // offset to read from.
            var pos = Platform.size(path)
            Platform.onShutdown { }
            // The loop has no exit of its own; it ends only when the process is interrupted.
            while (true) {
                Platform.sleepMs(500)
                val now = Platform.size(path)
                // A file that shrank is treated as rotated or truncated, and reading restarts from
                // the beginning.
                if (now < pos) pos = 0 // rotated
                if (now > pos) {
                    val chunk = Platform.readFrom(path, pos)
                    pos = now
                    // Trailing empty pieces are dropped so a chunk ending in a newline does not
                    // print a blank line.
                    for (ln in chunk.split('\n').dropLastWhile { it.isEmpty() }) ctx.out.scalarRaw(ln)
                }
            }
        }

        /**
         * Gathers glob matches from the bundle directory, the user's home `logs` folders and a
         * working-directory `run/logs`.
         */
        private fun discover(): String? {
            val want =
                when (level) {
                    "warn" -> "AppWarn.log"
                    "error" -> "AppError.log"
                    else -> "AppInfo.log"
                }
            val dir = bundleDir(ctx, nodeDir)
            val candidates = mutableListOf<String>()
            if (dir != null) {
                // Bundle locations are searched only when a bundle directory was found.
                candidates += Platform.glob(Platform.joinPath(dir, "logs", want))
                candidates += Platform.glob(Platform.joinPath(dir, want))
            }
            val home = Platform.homeDir()
            candidates += Platform.glob(Platform.joinPath(home, "logs", "*caltarex*", want))
            candidates += Platform.glob(Platform.joinPath(home, "logs", "node*", want))
            candidates += Platform.glob(Platform.joinPath(home, "logs", "caltarex*.log"))
            // This pattern is relative to the current working directory.
            candidates += Platform.glob(Platform.joinPath("run", "logs", "*.log"))
            // The most recently modified candidate wins regardless of search order; null when
            // nothing matched.
            return candidates.maxByOrNull { Platform.modified(it) }
        }
    }

    companion object {
        /**
         * Where the node bundle lives: explicit `--node-dir`, `$JZ_NODE_DIR`, the profile, the
         * directory of the running executable, or (off Windows) `/opt/caltarex/node`. A candidate
         * counts only if it holds a `VERSION` file and an `update.sh` or `update.cmd`.
         */
        fun bundleDir(ctx: JzContext, opt: String?): String? {
            // listOfNotNull drops unset sources, so the candidate order is the priority order.
            val candidates =
                listOfNotNull(
                    opt,
                    Platform.env("JZ_NODE_DIR"),
                    ctx.settings.profile.nodeDir,
                    Platform.executablePath()?.substringBeforeLast('/', ""),
                    if (!Platform.isWindows()) "/opt/caltarex/node" else null,
                )
            // Returns the first qualifying candidate, so an explicit option that fails the VERSION
            // and script test silently falls through to the later sources.
            return candidates.firstOrNull { dir ->
                dir.isNotEmpty() &&
                    Platform.exists(Platform.joinPath(dir, "VERSION")) &&
                    (Platform.exists(Platform.joinPath(dir, "update.sh")) || Platform.exists(Platform.joinPath(dir, "update.cmd")))
            }
        }

        /**
         * Each `key=value` line becomes a map entry; for example "os = linux" yields "os" to
         * "linux".
         */
        fun versionFile(dir: String): Map<String, String> =
            Platform.readText(Platform.joinPath(dir, "VERSION"))
                .lineSequence()
                .mapNotNull { line ->
                    val idx = line.indexOf('=')
                    // Splitting happens at the first '=' so values may contain '='. Lines with no
                    // '=', or with '=' as the first character, are skipped, and a repeated key
                    // keeps its last value.
                    if (idx > 0) line.substring(0, idx).trim() to line.substring(idx + 1).trim() else null
                }
                .toMap()

        /**
         * Trailing slashes are trimmed from the node address so joining "/actuator/health" never
         * produces a double slash.
         */
        fun health(ctx: JzContext): JsonElement? =
            ctx.chain.getAbsolute(ctx.settings.profile.node.trimEnd('/') + "/actuator/health")
    }
}
