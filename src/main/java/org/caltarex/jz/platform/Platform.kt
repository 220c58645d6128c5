package org.caltarex.jz.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions

/**
 * OS abstraction for jz: environment, filesystem, console, process and time
 * helpers, built on plain java.io / java.nio.file.
 */
object Platform {

    // ---- Environment ----------------------------------------------------

    /**
     * Environment variable lookup. Falls back to the `jz.env.NAME` system
     * property when the variable is not set.
     */
    fun env(name: String): String? = System.getenv(name) ?: System.getProperty("jz.env.$name")

    fun isWindows(): Boolean = System.getProperty("os.name").lowercase().contains("win")

    /** Base config directory. Overridable via `JZ_CONFIG_DIR` / `-Djz.config.dir`. */
    fun configDir(): String {
        // The system property wins over the environment, and blank values at every step fall
        // through to the next source.
        System.getProperty("jz.config.dir")?.takeIf { it.isNotBlank() }?.let { return it }
        // env() also checks the `jz.env.JZ_CONFIG_DIR` property when the variable is unset.
        env("JZ_CONFIG_DIR")?.takeIf { it.isNotBlank() }?.let { return it }
        if (isWindows()) {
            env("APPDATA")?.takeIf { it.isNotBlank() }?.let {
                return joinPath(it, "caltarex")
            }
        }
        env("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let {
            return joinPath(it, "caltarex")
        }
        return joinPath(System.getProperty("user.home"), ".config", "caltarex")
    }

    fun walletsDir(): String = joinPath(configDir(), "wallets")

    // ---- Paths ----------------------------------------------------------

    fun joinPath(vararg parts: String): String =
        Paths.get(parts.first(), *parts.drop(1).toTypedArray()).toString()

    // ---- Filesystem -----------------------------------------------------

    fun exists(path: String): Boolean = Files.exists(Paths.get(path))

    fun isDirectory(path: String): Boolean = Files.isDirectory(Paths.get(path))

    fun listFiles(dir: String): List<String> {
        val p = Paths.get(dir)
        if (!Files.isDirectory(p)) return emptyList()
        // use closes the directory stream. Entries come back sorted as path strings, regular files
        // only.
        Files.list(p).use { stream ->
            return stream
                .filter { Files.isRegularFile(it) }
                .map { it.toString() }
                .sorted()
                .toList()
        }
    }

    fun readText(path: String): String = Files.readString(Paths.get(path))

    /** Write [text], creating parent dirs. [privateFile] applies 0700 dir / 0600 file. */
    fun writeText(path: String, text: String, privateFile: Boolean = false) {
        val p = Paths.get(path)
        p.parent?.let { dir ->
            if (!Files.exists(dir)) {
                Files.createDirectories(dir)
                // Only the immediate parent gets 0700, and only when this call created it.
                // Existing directories and intermediate ones keep their permissions.
                if (privateFile) setPerms(dir, "rwx------")
            }
        }
        // Creating the file with 0600 up front means it never exists with default permissions
        // before the explicit chmod below.
        if (privateFile && !isWindows() && !Files.exists(p)) {
            try {
                Files.createFile(p, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            } catch (_: UnsupportedOperationException) {
                // Non-POSIX filesystem — written below with default permissions.
            }
        }
        // Also narrows a file that already existed, which the creation branch above skips.
        if (privateFile) setPerms(p, "rw-------")
        Files.writeString(p, text)
    }

    private fun setPerms(p: Path, perms: String) {
        if (isWindows()) return
        try {
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms))
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX filesystem — fall back to default permissions.
        }
    }

    fun delete(path: String) {
        Files.deleteIfExists(Paths.get(path))
    }

    // ---- Console / stdio ------------------------------------------------

    /** True when a console is attached or `JZ_FORCE_TTY` is set to `1`. */
    fun stdoutIsTty(): Boolean = System.console() != null || env("JZ_FORCE_TTY") == "1"

    fun stdinIsTty(): Boolean = System.console() != null

    /**
     * Read a line without echoing it. Uses the console when one is attached;
     * otherwise, on POSIX, reads from `/dev/tty` with terminal echo disabled
     * via `stty`.
     *
     * Returns null on Windows without a console, when `/dev/tty` does not
     * exist, at end of input, or when the read fails.
     */
    fun readPassword(prompt: String): String? {
        val console = System.console()
        if (console != null) {
            // Console.readPassword returns null at end of input.
            val chars = console.readPassword("%s", prompt) ?: return null
            val s = String(chars)
            // Clears the char buffer once the string is built.
            chars.fill('\u0000')
            return s
        }
        if (isWindows()) return null
        return try {
            val tty = java.io.File("/dev/tty")
            // This return leaves readPassword itself, before the prompt is printed.
            if (!tty.exists()) return null
            System.err.print(prompt)
            System.err.flush()
            // Disable terminal echo, read the line from /dev/tty, then always restore echo.
            ProcessBuilder("sh", "-c", "stty -echo < /dev/tty").inheritIO().start().waitFor()
            try {
                tty.bufferedReader().readLine()
            } finally {
                ProcessBuilder("sh", "-c", "stty echo < /dev/tty").inheritIO().start().waitFor()
                System.err.println()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun readLine(prompt: String): String? {
        // Prompts go to stderr so stdout carries only program output. Returns null at end of
        // input.
        System.err.print(prompt)
        System.err.flush()
        return readlnOrNull()
    }

    /**
     * Absolute path to the running executable, resolved from `/proc/self/exe`
     * when it exists; otherwise the `jz.executable` system property. May be
     * null when neither is available.
     */
    fun executablePath(): String? {
        try {
            val self = Paths.get("/proc/self/exe")
            // toRealPath follows the /proc symlink to the actual binary.
            if (Files.exists(self)) return self.toRealPath().toString()
        } catch (_: Exception) {
        }
        return System.getProperty("jz.executable")
    }

    // ---- Process execution -------------------------------------------------

    /**
     * Run [command] with stdio inherited so it can print to the terminal and
     * prompt for input directly. Returns the child's exit code.
     */
    fun run(command: List<String>, workingDir: String?): Int {
        val pb = ProcessBuilder(command).inheritIO()
        if (workingDir != null) pb.directory(java.io.File(workingDir))
        return pb.start().waitFor()
    }

    // ---- Time / process ---------------------------------------------------

    /** Current wall-clock time in epoch milliseconds. */
    fun nowMs(): Long = System.currentTimeMillis()

    private val iso = java.time.format.DateTimeFormatter.ISO_INSTANT

    /** UTC ISO-8601 string for an epoch-millisecond timestamp. */
    fun isoUtc(epochMs: Long): String =
        iso.format(java.time.Instant.ofEpochMilli(epochMs).atOffset(java.time.ZoneOffset.UTC))

    /** Current time as a UTC ISO string (convenience over [isoUtc]). */
    fun nowIso(): String = isoUtc(nowMs())

    /** Run [block] once when the JVM shuts down; exceptions from [block] are swallowed. */
    fun onShutdown(block: () -> Unit) {
        // Hooks run on normal exit and on termination signals, not on a forced kill.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { block() } })
    }

    /** Block the current thread forever. */
    fun waitForever() {
        // Returns only by throwing InterruptedException if the thread is interrupted.
        java.util.concurrent.CountDownLatch(1).await()
    }

    fun sleepMs(ms: Long) = Thread.sleep(ms)

    fun homeDir(): String = System.getProperty("user.home")

    // ---- Log tailing --------------------------------------------------------

    /** Up to the last [n] lines of [path], reading only a bounded trailing window. */
    fun tail(path: String, n: Int): List<String> {
        val p = Paths.get(path)
        val size = Files.size(p)
        // Reads at most the last 2 MiB, so a 5 MiB file costs a 2 MiB read and a 100-byte file is
        // read whole.
        val chunk = minOf(size, 2L * 1024 * 1024)
        return java.io.RandomAccessFile(p.toFile(), "r").use { f ->
            f.seek(size - chunk)
            val bytes = ByteArray(chunk.toInt())
            f.readFully(bytes)
            val all = String(bytes, Charsets.UTF_8).split('\n')
            // If we read less than the whole file, the first "line" may be a torn
            // partial line from mid-file — drop it.
            val lines = if (chunk < size) all.drop(1) else all
            // A trailing newline leaves an empty last element, removed before counting. An empty
            // file gives an empty list. A negative n throws from takeLast.
            lines.dropLastWhile { it.isEmpty() }.takeLast(n)
        }
    }

    /** Byte size of [path], or -1 if it can't be read. */
    fun size(path: String): Long = try { Files.size(Paths.get(path)) } catch (_: Exception) { -1L }

    /** Read the file as UTF-8 text from byte [from] to its current end. */
    fun readFrom(path: String, from: Long): String =
        java.io.RandomAccessFile(path, "r").use { f ->
            val len = (f.length() - from).coerceAtLeast(0L).toInt()
            f.seek(from)
            val b = ByteArray(len)
            f.readFully(b)
            String(b, Charsets.UTF_8)
        }

    // ---- Filesystem traversal ---------------------------------------------------

    /**
     * Expands [pattern] one path segment at a time: segments containing `*` are
     * matched against directory entries with a glob `PathMatcher`, other segments
     * are resolved literally and kept only if they exist. Absolute patterns start
     * from the filesystem root, relative ones from the current directory.
     */
    fun glob(pattern: String): List<String> {
        val p = Paths.get(pattern)
        // A relative pattern starts from the empty path, so results stay relative to the current
        // directory.
        val root = p.root ?: Paths.get("")
        val parts = (0 until p.nameCount).map { p.getName(it).toString() }
        var dirs: List<Path> = listOf(root)
        for (part in parts) {
            // Only `*` triggers matching. Segments with `?` or `[` are resolved literally.
            dirs = if (part.contains('*')) {
                val m = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:$part")
                dirs.flatMap { d ->
                    if (Files.isDirectory(d)) Files.list(d).use { s -> s.filter { m.matches(it.fileName) }.toList() }
                    else emptyList()
                }
            } else {
                dirs.map { it.resolve(part) }.filter { Files.exists(it) }
            }
        }
        return dirs.map { it.toString() }.sorted()
    }

    /** Last-modified time of [path] in epoch millis, or 0 if it can't be read. */
    fun modified(path: String): Long =
        try { Files.getLastModifiedTime(Paths.get(path)).toMillis() } catch (_: Exception) { 0L }
}
