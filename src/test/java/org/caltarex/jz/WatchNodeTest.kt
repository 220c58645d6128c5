package org.caltarex.jz

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WatchNodeTest {
    /**
     * The bundle is copied from stubs/node-bundle, resolved against the working directory, so
     * updates, rollbacks and the log test's own writes change only the temporary copy.
     */
    private val bundle: Path = Files.createTempDirectory("bundle").also { dir ->
        Files.list(Path.of("stubs/node-bundle")).forEach { Files.copy(it, dir.resolve(it.fileName)) }
    }
    private val node = standIn(bundle)
    private val dir = bundle.toString()

    @AfterAll
    fun stop() = node.stop()

    /** Runs jz on a thread until [until] holds for its output, then interrupts it as Ctrl-C would. */
    private fun interrupted(vararg args: String, until: (List<String>) -> Boolean): Pair<Int, List<String>> {
        // The jz thread appends through the stdout callback while this thread polls, hence the
        // synchronized list and the toList snapshots handed to until.
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // Stays -1 if run has not returned when join gives up, so a command that ignores the
        // interrupt fails the 130 check instead of hanging the test.
        var code = -1
        val t = Thread { code = JzMain.run(arrayOf("--node", node.url, *args), stdout = { lines += it }, stderr = {}) }
        t.start()
        // After 20 s the loop stops and interrupts anyway, so a predicate that never holds ends in
        // a failed assertion that shows the lines printed so far.
        val deadline = System.currentTimeMillis() + 20_000
        while (!until(lines.toList()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        t.interrupt()
        // Once the jz thread has ended, join makes its write to code visible here.
        t.join(5_000)
        return code to lines.toList()
    }

    @Test
    fun `watch blocks replays from a height, then follows`() {
        // A committed transfer of 1 JNZ is needed so the replay from height 1 has a transaction to
        // print.
        jzOn(node, "send", OTHER, "1", "--yes", "--wait")
        // Waits for an indented line, the shape of a transaction under a block with --txs, and for
        // more than three lines starting with #.
        val (code, lines) = interrupted("watch", "blocks", "--from", "1", "--txs") { l -> l.any { it.startsWith("    ") } && l.count { it.startsWith("#") } > 3 }
        assertEquals(130, code)
        // The two spaces after #1 keep lines for blocks such as #12 from matching.
        assertTrue(lines.any { it.startsWith("#1  ") }, lines.toString())
        assertTrue(lines.any { it.contains("transfer") && it.contains("1 JNZ") }, lines.toString())
        // In JSON mode without --from, each of the first two lines must parse alone as JSON
        // carrying a height field.
        val (_, json) = interrupted("--json", "watch", "blocks") { it.size >= 2 }
        json.take(2).forEach { assertTrue(Json.parseToJsonElement(it).toString().contains("\"height\"")) }
    }

    @Test
    fun `watch address shows each committed transaction touching it`() {
        val to = "0xdbf03b407c01e7cd3cbea99509d93f8dddc8c6fb"
        // The predicate also drives the test. Once the watch has printed its first line, and so is
        // running, and no transfer has shown yet, it sends 3 JNZ to the address and blocks until
        // that send is final.
        val (code, lines) = interrupted("watch", "address", to) { l ->
            if (l.isNotEmpty() && l.none { it.contains("transfer") }) jzOn(node, "send", to, "3", "--yes", "--wait")
            l.any { it.contains("transfer") }
        }
        assertEquals(130, code)
        // The recipient shows shortened to its first six hex digits after 0x.
        assertTrue(lines.any { it.contains("3 JNZ → 0xdbf03b") }, lines.toString())
        // An address that is not valid ends the command with code 2 instead of starting a watch.
        assertEquals(2, jzOn(node, "watch", "address", "0xnot").code)
    }

    @Test
    fun `node status, sync, version, health and peers`() {
        val status = jzOn(node, "node", "status")
        assertEquals(0, status.code, status.err)
        // The columns of the status report are matched with their padding spaces.
        assertTrue(status.out.contains("UPDATE AVAILABLE: 0.1.11") && status.out.contains("health    UP"), status.out)
        assertEquals(0, jzOn(node, "node", "sync").code)
        // The version command exits 10 here, as the update check does while 0.1.11 is pending and
        // stops doing once the bundle has it.
        assertEquals(10, jzOn(node, "node", "version").code)
        assertTrue(jzOn(node, "node", "health").out.contains("status     UP"))
        assertEquals("0", jzOn(node, "node", "peers").out.trim())
    }

    @Test
    fun `node update checks, runs and rolls back the bundle`() {
        // Before any update the bare check exits 10, and --run without --yes is refused with 2.
        assertEquals(10, jzOn(node, "node", "update", "--node-dir", dir).code)
        assertEquals(2, jzOn(node, "node", "update", "--node-dir", dir, "--run").code)
        assertEquals(0, jzOn(node, "node", "update", "--node-dir", dir, "--run", "--yes").code)
        assertTrue(Files.readString(bundle.resolve("VERSION")).contains("version=0.1.11"))
        // After the update the same check exits 0; the rollback then restores 0.1.10, so other
        // tests again find an update available.
        assertEquals(0, jzOn(node, "node", "update", "--node-dir", dir).code)
        assertEquals(0, jzOn(node, "node", "update", "--node-dir", dir, "--rollback", "--yes").code)
        assertTrue(Files.readString(bundle.resolve("VERSION")).contains("version=0.1.10"))
        // A node directory that does not exist makes --run --yes exit 2.
        assertEquals(2, jzOn(node, "node", "update", "--node-dir", bundle.resolve("nothing").toString(), "--run", "--yes").code)
    }

    @Test
    fun `node logs tails and follows the node's log`() {
        val last = jzOn(node, "node", "logs", "-n", "2", "--node-dir", dir)
        assertEquals(0, last.code, last.err)
        // -n 2 gives three lines of output; the follow check below also skips its first line, so
        // one printed line is not a log entry.
        assertEquals(3, last.out.trim().lines().size, last.out)
        // -n 2 printed three lines above, so -n 1 alone prints two, and the other two of these
        // four must be entries that arrived while following.
        val (code, lines) = interrupted("node", "logs", "-n", "1", "-f", "--node-dir", dir) { it.size >= 4 }
        assertEquals(130, code)
        assertTrue(lines.drop(1).all { it.contains("INFO") || it.contains("WARN") }, lines.toString())
        // A node directory that does not exist makes logs exit 6.
        assertEquals(6, jzOn(node, "node", "logs", "--node-dir", bundle.resolve("nothing").toString()).code)
        Files.writeString(bundle.resolve("logs/AppWarn.log"), "WARN older than the info log\n")
        // The warn log is dated at the epoch, older than the info log, so --level warn is checked
        // against a file that is not the newest.
        Files.setLastModifiedTime(bundle.resolve("logs/AppWarn.log"), java.nio.file.attribute.FileTime.fromMillis(0))
        assertTrue(jzOn(node, "node", "logs", "--level", "warn", "--node-dir", dir).out.contains("WARN older"))
    }
}
