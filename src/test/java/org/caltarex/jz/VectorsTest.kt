/*
 * Checks jz's conformance command against the vector files under sdk_conformance/vectors, and that
 * signatures, phrases and addresses failing their checks are refused. The tamper test works on a
 * copy in a temporary folder, so the vector files are left as they are. Signatures are Base64 DER
 * sequences of two integers, which the high-S test takes apart and rebuilds with Bouncy Castle.
 */
package org.caltarex.jz

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Paths
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VectorsTest {

    @Test
    fun `vectors check passes every check`() {
        val r = jz("vectors", "check")
        assertEquals(0, r.code, r.err)
        assertTrue(r.out.contains("14 of 14 checks passed"), r.out)
        // Every indented result line must start with ok, so a single FAIL fails the test.
        assertTrue(r.out.lines().filter { it.startsWith("  ") }.all { it.startsWith("  ok") }, r.out)
    }

    @Test
    fun `a copy with one signature altered fails that check`() {
        val dir = Files.createTempDirectory("vectors")
        Files.list(Paths.get("sdk_conformance/vectors")).forEach { Files.copy(it, dir.resolve(it.fileName)) }
        val f = dir.resolve("wallet-parity-vectors.json")
        val text = Files.readString(f)
        val sig = Regex("\"signature\": \"([^\"]+)\"").find(text)!!.groupValues[1]
        // Changes the 9th character of the first signature to A, or to B where it already is A, so
        // exactly one character differs and the transferTx check must fail with exit 1.
        Files.writeString(f, text.replace(sig, sig.replaceRange(8, 9, if (sig[8] == 'A') "B" else "A")))
        val r = jz("vectors", "check", "--dir", dir.toString())
        assertEquals(1, r.code)
        assertTrue(r.out.contains("FAIL  transferTx"), r.out)
    }

    @Test
    fun `version names jz and the SDK`() {
        val r = jz("version")
        assertEquals(0, r.code)
        assertTrue(r.out.startsWith("jz 0.1.1"), r.out)
        assertTrue(r.out.contains("caltarex-sdk-kotlin 0.1.1"), r.out)
    }

    private val hash = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    private val pub = "03af80b90d25145da28c583359beb47b21796b2fe1a23c1511e443e7a64dfdb27d"
    private val priv = "c87509a1c067bbde78beb793e6fa76530b6382a4c0241e5e4a9ec0a0f44dc0d3"

    @Test
    fun `a high-S or malformed signature is refused`() {
        freshConfig()
        // --private-key-stdin reads the key from System.in, which is replaced before the run.
        System.setIn("$priv\n".byteInputStream())
        val sig = jz("key", "sign", "--hash", hash, "--private-key-stdin").out.trim()
        assertEquals(0, jz("key", "verify", "--hash", hash, "--signature", sig, "--public-key", pub).code)

        val n = BigInteger("fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141", 16)
        val seq = ASN1Sequence.getInstance(java.util.Base64.getDecoder().decode(sig))
        val r = ASN1Integer.getInstance(seq.getObjectAt(0))
        val s = ASN1Integer.getInstance(seq.getObjectAt(1)).positiveValue
        // Keeps r and replaces s with n − s, giving the high-S form of the same signature, then
        // re-encodes it as DER and Base64.
        val high = java.util.Base64.getEncoder().encodeToString(DERSequence(arrayOf(r, ASN1Integer(n - s))).encoded)
        // Along with it go an invalid Base64 string and the signature with its first four
        // characters cut off; all three must exit 5 and print INVALID.
        for (bad in listOf(high, "not base64!", sig.substring(4))) {
            val v = jz("key", "verify", "--hash", hash, "--signature", bad, "--public-key", pub)
            assertEquals(5, v.code, bad)
            assertTrue(v.out.contains("INVALID"))
        }
    }

    @Test
    fun `a phrase with a bad checksum and an address with a wrong checksum are refused`() {
        freshConfig()
        val bad = "legal winner thank year wave sausage worth useful legal winner thank thank"
        // Only the last word differs, so the phrase fails its checksum and derive exits 8.
        assertEquals(8, jz("key", "derive", "--mnemonic", bad).code)
        // This differs from the checksummed form on the next line only in the case of its last
        // letter, so this one exits 2 and the next exits 0.
        assertEquals(2, jz("key", "address", "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAeD").code)
        assertEquals(0, jz("key", "address", "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed").code)
    }
}
