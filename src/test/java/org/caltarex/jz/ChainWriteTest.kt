/*
 * Writes to the chain through jz and checks the effects by reading back balances, nonces, token
 * details and validator lists from the same node. One node serves the whole class, so each test
 * compares against values it reads first rather than against absolute balances. Transfers, token
 * operations and validator changes run with --yes, and with --wait wherever a later read depends
 * on finality. The last test wraps the real services to inject a competing send, and checks that
 * jz recovers from the nonce mismatch by rebuilding once.
 */
package org.caltarex.jz

import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.caltarex.jz.api.ChainApi
import org.caltarex.jz.api.Services
import org.caltarex.jz.config.Profile
import org.caltarex.jz.sdk.SdkServices
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChainWriteTest {
    private val node = standIn()
    /**
     * A public key, passed as --key to register and then exit a validator.
     */
    private val key = "021f4d86c34072c5beb1c3763f8cef9287c0e23a798047f7281c32ee32eedfb900"

    @AfterAll
    fun stop() = node.stop()

    private fun balance(a: String) = BigDecimal(jzOn(node, "balance", a).out.trim())
    private fun nonce() = jzOn(node, "nonce", RICH).out.trim().toLong()
    /**
     * Requires exit 0, then returns the hash from the --json output without its quotes.
     */
    private fun hashOf(r: Run): String {
        assertEquals(0, r.code, r.err)
        return Json.parseToJsonElement(r.out).jsonObject["hash"]!!.toString().trim('"')
    }

    @Test
    fun `send moves the amount and the fee once final`() {
        val (from, to) = balance(RICH) to balance(OTHER)
        val r = jzOn(node, "send", OTHER, "12.5", "--memo", "rent", "--yes", "--wait")
        assertEquals(0, r.code, r.err)
        assertTrue(r.out.contains("FINAL in block #"), r.out)
        assertEquals(to + BigDecimal("12.5"), balance(OTHER))
        // The sender pays the amount plus the fee, 12.5 + 0.01 = 12.51 JNZ, while the recipient
        // gains exactly 12.5.
        assertEquals(from - BigDecimal("12.51"), balance(RICH))
    }

    @Test
    fun `dry run and a refused confirmation send nothing`() {
        val n = nonce()
        val dry = jzOn(node, "send", OTHER, "1", "--dry-run")
        assertEquals(0, dry.code, dry.err)
        assertTrue(dry.out.contains("\"senderSignature\"") && dry.out.contains("nothing sent"), dry.out)
        // Without --yes or --dry-run the confirmation is refused with exit 2; the unchanged nonce
        // shows that neither run posted anything.
        assertEquals(2, jzOn(node, "send", OTHER, "1").code)
        assertEquals(n, nonce())
    }

    @Test
    fun `fee rules, malformed values and insufficient funds`() {
        val low = jzOn(node, "send", OTHER, "1", "--fee", "0.001", "--yes", "--wait")
        assertEquals(0, low.code, low.err)
        // A fee below the minimum is not refused: the send succeeds with a warning on stderr, and
        // the output shows 0.01 JNZ.
        assertTrue(low.err.contains("below the minimum") && low.out.contains("0.01 JNZ"), low.err)
        assertEquals(2, jzOn(node, "send", OTHER, "1", "--fee", "cheap", "--yes").code)
        assertEquals(2, jzOn(node, "send", OTHER, "1.5x", "--yes").code)
        val poor = jzOn(node, "send", OTHER, "99999999", "--yes")
        // The amount is more than the sender holds, so the node's INSUFFICIENT_FUNDS comes back
        // with exit 5.
        assertEquals(5, poor.code)
        assertTrue(poor.err.contains("INSUFFICIENT_FUNDS"), poor.err)
    }

    @Test
    fun `token create, mint, burn, setcap and transfer`() {
        val create = jzOn(node, "token", "create", "--symbol", "JZX", "--name", "My token", "--decimals", "2",
            "--cap", "1000", "--mint", "100", "--fee", "1", "--yes", "--wait", "--json")
        // The requested fee of 1 is overridden, and stderr reports that creation is fixed at 5
        // JNZ.
        assertTrue(create.err.contains("fixed at 5 JNZ"), create.err)
        val id = hashOf(create)
        for (op in listOf(listOf("mint", id, "50"), listOf("burn", id, "20"), listOf("transfer", id, "30", OTHER), listOf("setcap", id, "500")))
            assertEquals(0, jzOn(node, "token", *op.toTypedArray(), "--yes", "--wait").code, op.toString())
        val show = jzOn(node, "tokens", "show", id).out
        // Supply traced: 100 minted at creation, +50 minted, −20 burned gives 130; the transfer of
        // 30 to OTHER moves tokens between holders without changing supply, and setcap lowers the
        // cap from 1000 to 500.
        assertTrue(show.contains("totalSupply  130") && show.contains("cap          500"), show)
        assertTrue(Regex("$id\\s*│ JZX\\s*│ 30 ").containsMatchIn(jzOn(node, "address", OTHER, "--tokens").out))

        // 130 + 1000 is over the cap of 500, so the node refuses with CAP_EXCEEDED and exit 5.
        val past = jzOn(node, "token", "mint", id, "1000", "--yes")
        assertEquals(5, past.code)
        assertTrue(past.err.contains("CAP_EXCEEDED"), past.err)
        // An address is funded and a second wallet imported; a mint signed by that wallet, which
        // did not create the token, is refused with NOT_TOKEN_OWNER.
        jzOn(node, "send", "0xd2d1696f0c76e1ef91a2779781f8299e60eb80c2", "10", "--yes", "--wait")
        jz("wallet", "import", "--name", "second", "--private-key", "94555e96bf6db4c4b773ba42dfe1f20e9aa785abbed0e3e882fbdf66c6ecc706",
            "--password-file", System.getProperty("jz.config.dir") + "/pw")
        val stranger = jzOn(node, "token", "mint", id, "1", "--wallet", "second", "--yes")
        assertEquals(5, stranger.code)
        assertTrue(stranger.err.contains("NOT_TOKEN_OWNER"), stranger.err)
    }

    @Test
    fun `validator register then exit`() {
        // Registering without --yes exits 2; the confirmed run's output must contain NEVER
        // refunded.
        assertEquals(2, jzOn(node, "validator", "register", "--key", key).code)
        val reg = jzOn(node, "validator", "register", "--key", key, "--yes", "--wait")
        assertEquals(0, reg.code, reg.err)
        assertTrue(reg.out.contains("NEVER refunded"), reg.out)
        // The key's row in the validators table moves from active to exited.
        assertTrue(Regex("$key\\s*│.*│ active").containsMatchIn(jzOn(node, "validators").out))
        assertEquals(0, jzOn(node, "validator", "exit", "--key", key, "--yes", "--wait").code)
        assertTrue(Regex("$key\\s*│.*│ exited").containsMatchIn(jzOn(node, "validators").out))
    }

    @Test
    fun `tx --wait returns at FINAL and gives up on an unknown hash`() {
        val hash = hashOf(jzOn(node, "send", OTHER, "2", "--yes", "--json"))
        val r = jzOn(node, "tx", hash, "--wait")
        assertEquals(0, r.code, r.err)
        assertTrue(Regex("status\\s+FINAL").containsMatchIn(r.out) && Regex("block\\s+#\\d+").containsMatchIn(r.out), r.out)
        val t0 = System.currentTimeMillis()
        // An unknown hash with a one-second --wait-timeout exits 7, and only once the timeout has
        // passed, measured as at least 1000 ms.
        assertEquals(7, jzOn(node, "tx", "ef".repeat(32), "--wait", "--wait-timeout", "1").code)
        assertTrue(System.currentTimeMillis() - t0 >= 1000)
    }

    @Test
    fun `a nonce mismatch is resent once, an explicit wrong nonce is reported`() {
        val explicit = jzOn(node, "send", OTHER, "1", "--nonce", "0", "--yes")
        assertEquals(5, explicit.code)
        // A nonce given with --nonce is not corrected: the run exits 5 and names the nonce the
        // node expects, which is still the current one because nothing was sent.
        assertTrue(explicit.err.contains("the node expects nonce ${nonce()}"), explicit.err)

        // A second send from the same wallet lands between jz's nonce read and its post.
        val real = SdkServices()
        // Delegates everything to the real services except post; raced lets only the first post of
        // this ChainApi run the extra send, and every post, the resend included, then goes to a
        // fresh real chain client.
        val racing = object : Services by real {
            override fun chain(profile: Profile, timeoutSec: Int): ChainApi = object : ChainApi by real.chain(profile, timeoutSec) {
                var raced = false
                override fun post(path: String, body: JsonElement): JsonElement? {
                    if (!raced) { raced = true; assertEquals(0, jzOn(node, "send", OTHER, "1", "--yes").code) }
                    return real.chain(profile, timeoutSec).post(path, body)
                }
            }
        }
        val err = StringBuilder()
        // JzMain.run gets the wrapped services, drops stdout and collects stderr, where the resend
        // notice appears; exit 0 means the rebuilt transaction was accepted.
        val code = JzMain.run(arrayOf("--node", node.url, "--password-file", System.getProperty("jz.config.dir") + "/pw",
            "send", OTHER, "1", "--yes"), racing, {}, { err.appendLine(it) })
        assertEquals(0, code, err.toString())
        assertTrue(err.contains("rebuilt and resent once"), err.toString())
    }
}
