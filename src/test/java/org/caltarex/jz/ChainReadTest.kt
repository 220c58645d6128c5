/*
 * Reads the chain through jz against one node shared by every test in the class, and checks both
 * the human text and the --json output. The node, and a config folder whose wallet main is funded,
 * come from standIn() when the instance is built; stop() shuts the node down after all tests.
 * Tests that need a transaction call sendAndWait first, so each read finds data the node holds.
 * Exit codes are asserted as numbers: 0 for success, 2 for malformed input, 6 for a well-formed
 * value the node does not know, plus 3 and 9 in the last test.
 */
package org.caltarex.jz

import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChainReadTest {
    private val node = standIn()

    @AfterAll
    fun stop() = node.stop()

    /**
     * Sends 1.5 JNZ from wallet main to OTHER and waits until it is final; toString of the JSON
     * hash keeps its quotes, so they are trimmed.
     */
    private fun sendAndWait(): String {
        val r = jzOn(node, "send", OTHER, "1.5", "--yes", "--wait", "--json")
        assertEquals(0, r.code, r.err)
        return Json.parseToJsonElement(r.out).jsonObject["hash"]!!.toString().trim('"')
    }

    @Test
    fun `info shows network, versions, tip, epoch, validators, peers and sync`() {
        val r = jzOn(node, "info")
        assertEquals(0, r.code, r.err)
        for (k in listOf("network     caltarex", "node 0.1.10 · API 1.1.0", "sync        SYNCHRONIZED", "epoch       0", "validators  1 active", "peers       0"))
            assertTrue(r.out.contains(k), r.out)
        // The alternation accepts either a tip line with an age or the text just now, which is
        // what a block made under a second ago reads.
        assertTrue(Regex("tip         #\\d+ .* ago|just now").containsMatchIn(r.out), r.out)
        val j = Json.parseToJsonElement(jzOn(node, "info", "--json").out).jsonObject
        // The JSON form must have exactly these four top-level keys, no more and no fewer.
        assertEquals(setOf("info", "sync", "rpc", "epoch"), j.keys)
    }

    @Test
    fun `block by height, hash and tip, with its transactions`() {
        val tx = sendAndWait()
        // The tx view names its block as block #N, and that N is then used for the lookup by
        // height.
        val height = Regex("block\\s+#(\\d+)").find(jzOn(node, "tx", tx).out)!!.groupValues[1]
        val b = jzOn(node, "block", height, "--txs")
        assertEquals(0, b.code, b.err)
        // tx.take(10) matches the shortened hash form, whose head is the first 10 characters.
        assertTrue(b.out.contains("transactions  1") && b.out.contains(tx.take(10)), b.out)
        val hash = Regex("hash          ([0-9a-f]{64})").find(b.out)!!.groupValues[1]
        assertTrue(jzOn(node, "block", hash).out.contains("#$height"))
        assertEquals(0, jzOn(node, "block", "tip", "--json").code)
        // A height the node lacks exits 6, while a value that is neither a number, a hash nor tip
        // exits 2.
        assertEquals(6, jzOn(node, "block", "999999").code)
        assertEquals(2, jzOn(node, "block", "xyz").code)
    }

    @Test
    fun `tx shows a transaction the node holds`() {
        val tx = sendAndWait()
        val r = jzOn(node, "tx", tx)
        assertEquals(0, r.code, r.err)
        assertTrue(r.out.contains("status      FINAL") && r.out.contains("amount      1.5 JNZ") && r.out.contains("receipt     successful"), r.out)
        // 64 hex characters make a well-formed hash the node does not hold, so exit 6; three
        // characters are not a hash, so exit 2.
        assertEquals(6, jzOn(node, "tx", "ab".repeat(32)).code)
        assertEquals(2, jzOn(node, "tx", "abc").code)
    }

    @Test
    fun `address, balance and nonce of a funded address`() {
        val before = jzOn(node, "nonce", RICH).out.trim().toLong()
        sendAndWait()
        // One final send from RICH raises its nonce by exactly one.
        assertEquals(before + 1, jzOn(node, "nonce", RICH).out.trim().toLong())
        val a = jzOn(node, "address", RICH, "--txs", "--tokens", "--size", "5")
        assertEquals(0, a.code, a.err)
        assertTrue(a.out.contains("0x3Fb73c4e7dEDF0ec1b12d50f415184EB7c93a6B4") && a.out.contains("Transactions  page 1 of"), a.out)
        assertTrue(jzOn(node, "balance", OTHER).out.trim().toBigDecimal().signum() > 0)
        // With --json the balance is the same number, written as a JSON string.
        assertEquals("\"${jzOn(node, "balance", RICH).out.trim()}\"", jzOn(node, "balance", RICH, "--json").out.trim())
        assertEquals(2, jzOn(node, "balance", "0x12").code)
        assertEquals(2, jzOn(node, "address", "nope").code)
    }

    @Test
    fun `validators, tokens and their details`() {
        // The node's own key, read from info --json, must appear in both lists and show as active.
        val key = Json.parseToJsonElement(jzOn(node, "info", "--json").out).jsonObject["info"]!!.jsonObject["nodeKey"]!!.toString().trim('"')
        assertTrue(jzOn(node, "validators").out.contains(key))
        assertTrue(jzOn(node, "validators", "--active", "--json").out.contains(key))
        assertTrue(jzOn(node, "validators", "show", key).out.contains("active      true"))
        assertEquals(6, jzOn(node, "validators", "show", "02" + "11".repeat(32)).code)

        val create = jzOn(node, "token", "create", "--symbol", "RDX", "--name", "Read", "--mint", "70", "--yes", "--wait", "--json")
        assertEquals(0, create.code, create.err)
        // The token is identified by the hash of its create transaction.
        val id = Json.parseToJsonElement(create.out).jsonObject["hash"]!!.toString().trim('"')
        assertTrue(jzOn(node, "tokens").out.contains("RDX"))
        assertTrue(jzOn(node, "tokens", "show", id).out.contains("totalSupply  70"), jzOn(node, "tokens", "show", id).out)
        assertTrue(jzOn(node, "tokens", "holders", id).out.contains(RICH))
        assertEquals(6, jzOn(node, "tokens", "show", "cd".repeat(32)).code)
    }

    @Test
    fun `a node on another network exits 9 and a node that is down exits 3`() {
        val toml = java.nio.file.Path.of(System.getProperty("jz.config.dir"), "jz.toml")
        // The profile points at this node but names a network id other than the node's caltarex,
        // so jz exits 9; the file is deleted afterwards so later runs in the shared folder do not
        // load it.
        Files.writeString(toml, "[profiles.other]\nnode = \"${node.url}\"\nnetwork_id = \"caltarex-testnet\"\n")
        assertEquals(9, jz("--profile", "other", "info").code)
        Files.delete(toml)
        // A node that cannot be reached exits 3, with a hint to check --node.
        val down = jz("--node", "http://127.0.0.1:9", "info")
        assertEquals(3, down.code)
        assertTrue(down.err.contains("check --node"), down.err)
    }
}
