/*
 * Runs jz's offline commands for keys, wallets and configuration, and checks their output, the
 * files they write and their exit codes. No node is started: each instance calls freshConfig, and
 * because the class keeps JUnit's default per-method lifecycle, every test gets a new temporary
 * config folder with its own password file. Wallets written by one command are read by later
 * commands in the same test, so the steps within a test depend on their order. Commands that need
 * a confirmation are checked both ways: without --yes they exit 2, and with it the output appears.
 */
package org.caltarex.jz

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeysWalletsConfigTest {
    /**
     * Set when the instance is built, so jz.config.dir points at this folder for every run in the
     * test.
     */
    private val dir = freshConfig()
    private val pw = dir.resolve("pw").toString()
    private val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    @Test
    fun `key derive gives the vectors' hd key and reveals only when confirmed`() {
        // The phrase with passphrase caltarex must give this address in checksum case, this public
        // key and the path m/0/0/0.
        val r = jz("key", "derive", "--mnemonic", phrase, "--passphrase", "caltarex")
        assertEquals(0, r.code, r.err)
        assertTrue(r.out.contains("0xD2D1696f0c76E1ef91a2779781f8299E60Eb80c2"), r.out)
        assertTrue(r.out.contains("021f4d86c34072c5beb1c3763f8cef9287c0e23a798047f7281c32ee32eedfb900"))
        assertTrue(r.out.contains("m/0/0/0"))
        // --reveal alone exits 2; only with --yes is the private key printed.
        assertEquals(2, jz("key", "derive", "--mnemonic", phrase, "--reveal").code)
        assertTrue(jz("key", "derive", "--mnemonic", phrase, "--reveal", "--yes").out.contains("private key"))
    }

    @Test
    fun `key sign with a wallet gives a signature that verifies`() {
        jz("wallet", "import", "--name", "k", "--private-key", "c872d2daf29b5a0bd422a494b687f0584a24a864edc977588cc18a37955cabb2", "--password-file", pw)
        val hash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // Signs with the imported wallet k; the printed signature is then verified against the
        // public key given below.
        val s = jz("key", "sign", "--hash", hash, "--wallet", "k", "--password-file", pw)
        assertEquals(0, s.code, s.err)
        val v = jz("key", "verify", "--hash", hash, "--signature", s.out.trim(),
            "--public-key", "03af80b90d25145da28c583359beb47b21796b2fe1a23c1511e443e7a64dfdb27d")
        assertEquals(0, v.code)
        assertEquals("valid", v.out.trim())
        // A hash of two bytes instead of 32 exits 2.
        assertEquals(2, jz("key", "sign", "--hash", "abcd", "--wallet", "k", "--password-file", pw).code)
    }

    @Test
    fun `key address names the form given and the address of a public key`() {
        // A lowercase address is echoed in checksum case and labelled as the lower-case form; a
        // public key is turned into its address.
        assertTrue(jz("key", "address", "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed").out
            .contains("0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"))
        assertTrue(jz("key", "address", "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed").out.contains("lower-case form"))
        assertTrue(jz("key", "address", "03af80b90d25145da28c583359beb47b21796b2fe1a23c1511e443e7a64dfdb27d").out
            .contains("0x3Fb73c4e7dEDF0ec1b12d50f415184EB7c93a6B4"))
        assertEquals(2, jz("key", "address", "garbage").code)
    }

    @Test
    fun `wallet new stores an encrypted file and shows the phrase once`() {
        val r = jz("wallet", "new", "--name", "w", "--words", "24", "--password-file", pw)
        assertEquals(0, r.code, r.err)
        // The phrase is the first output line with exactly 24 space-separated words.
        val words = r.out.lines().map { it.trim() }.first { it.split(" ").size == 24 }
        val file = Files.readString(dir.resolve("wallets/w.json"))
        // The wallet file must hold a ct field, and must not contain even the first two words of
        // the phrase as plain text.
        assertTrue(file.contains("\"ct\""))
        assertFalse(file.contains(words.split(" ")[0] + " " + words.split(" ")[1]))
        // Creating a wallet under a name already taken exits 8.
        assertEquals(8, jz("wallet", "new", "--name", "w", "--password-file", pw).code)
        assertFalse(jz("wallet", "new", "--name", "x", "--no-show", "--password-file", pw).out.contains(words))
    }

    @Test
    fun `wallets import, list, show, export and remove`() {
        assertEquals(0, jz("wallet", "import", "--name", "m", "--mnemonic", phrase, "--password-file", pw).code)
        // The assertion runs only where /dev/tty cannot be opened; where a terminal exists, the
        // test skips it.
        if (runCatching { java.io.FileInputStream("/dev/tty").close() }.isFailure) // no terminal to ask the passphrase
            assertEquals(8, jz("wallet", "import", "--name", "p", "--mnemonic", phrase, "--passphrase", "--password-file", pw).code)
        assertEquals(0, jz("--json", "wallet", "show", "m", "--verify", "--password-file", pw).code)
        Files.writeString(dir.resolve("bad"), "wrong\n")
        // A wrong password from the file bad makes --verify exit 8.
        assertEquals(8, jz("wallet", "show", "m", "--verify", "--password-file", dir.resolve("bad").toString()).code)

        val blob = dir.resolve("blob.json").toString()
        // The exported blob contains no caltarex-wallet text; importing it as m2 with the same
        // password restores the phrase, which export --reveal --yes then prints.
        assertEquals(0, jz("wallet", "export", "m", "--blob", "--out", blob).code)
        assertFalse(Files.readString(java.nio.file.Path.of(blob)).contains("caltarex-wallet"))
        assertEquals(0, jz("wallet", "import", "--name", "m2", "--vault-file", blob, "--password-file", pw).code)
        val secret = jz("wallet", "export", "m2", "--reveal", "--yes", "--password-file", pw)
        assertTrue(secret.out.contains(phrase), secret.out)
        assertEquals(2, jz("wallet", "export", "m2", "--reveal", "--password-file", pw).code)

        val list = jz("wallet", "list", "--json").out
        assertTrue(list.contains("\"m\"") && list.contains("\"m2\""), list)
        // Removal needs --yes as well, and m2 is then gone from the JSON list.
        assertEquals(2, jz("wallet", "remove", "m2").code)
        assertEquals(0, jz("wallet", "remove", "m2", "--yes").code)
        assertFalse(jz("--json", "wallet", "list").out.contains("\"m2\""))
    }

    @Test
    fun `config init, show and the node precedence`() {
        assertEquals(dir.resolve("jz.toml").toString(), jz("config", "path").out.trim())
        assertEquals(0, jz("config", "init").code)
        assertEquals(2, jz("config", "init").code)
        assertEquals(0, jz("config", "init", "--force").code)
        val interleaved = linkedMapOf("profiles.a.node" to "x", "profiles.b.node" to "y", "profiles.a.network_id" to "z")
        // Round trip of keys whose sections interleave: render groups them into [profiles.a] with
        // node x and network_id z, then [profiles.b] with node y, so no table is opened twice and
        // parse gives back z.
        assertEquals("z", org.caltarex.jz.config.Toml.parse(org.caltarex.jz.config.Toml.render(interleaved, emptyMap()))["profiles.a.network_id"])
        // Switches default_profile in the file init wrote, which the next show reports as its
        // source.
        Files.writeString(dir.resolve("jz.toml"), Files.readString(dir.resolve("jz.toml"))
            .replace("default_profile = \"mainnet\"", "default_profile = \"testnet\""))
        assertTrue(jz("config", "show").out.contains("testnet  (from default_profile)"))
        assertTrue(jz("config", "show", "--profile", "local").out.contains("local  (from --profile)"))
        // --node wins over --profile, and the profile is shown as custom.
        assertTrue(jz("--node", "http://127.0.0.1:1", "config", "show", "--profile", "local").out.contains("custom  (from --node)"))
        // An unknown profile exits 2, and with --json its error is written to stderr as JSON.
        val unknown = jz("config", "show", "--profile", "nope", "--json")
        assertEquals(2, unknown.code)
        assertTrue(unknown.err.contains("\"error\""), unknown.err)
    }
}
