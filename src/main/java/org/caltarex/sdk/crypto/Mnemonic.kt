/*
 * Converts between entropy and BIP39 English phrases and stretches a phrase into a seed.
 * fromEntropy appends checksum bits to the entropy and reads off 11-bit word indices. toEntropy
 * reverses that and rechecks the checksum. toSeed runs PBKDF2 on the NFKD forms without checking
 * the words or the checksum. generate only adds random entropy in front of fromEntropy.
 */
package org.caltarex.sdk.crypto

import java.math.BigInteger
import java.security.SecureRandom
import java.text.Normalizer
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/** BIP39 phrases over the English word list: 128–256 bits of entropy and SHA-256 checksum bits. */
object Mnemonic {

    /**
     * Loaded from the classpath on first use; blank lines are dropped, so a word's position in the
     * list is its 11-bit value.
     */
    private val words: List<String> by lazy {
        Mnemonic::class.java.getResourceAsStream("/bip39-english.txt")!!.bufferedReader().readLines()
            .map { it.trim() }.filter { it.isNotEmpty() }
    }
    private val index: Map<String, Int> by lazy { words.withIndex().associate { it.value to it.index } }
    private val rnd = SecureRandom()

    /** A fresh phrase from [bits] of random entropy (128, 160, 192, 224 or 256). */
    @JvmStatic
    fun generate(bits: Int): String {
        // Only 128, 160, 192, 224 and 256 pass both tests.
        require(bits in 128..256 && bits % 32 == 0) { "entropy must be 128–256 bits in steps of 32" }
        return fromEntropy(ByteArray(bits / 8).also { rnd.nextBytes(it) })
    }

    @JvmStatic
    fun fromEntropy(entropy: ByteArray): String {
        val bits = entropy.size * 8
        require(bits in 128..256 && bits % 32 == 0) { "entropy must be 128–256 bits in steps of 32" }
        val cs = bits / 32
        // The checksum is the top cs bits of the first SHA-256 byte. For 128 bits, cs is 4, and
        // the 8-bit byte is shifted right by 4.
        val checksum = (Hashes.sha256(entropy)[0].toInt() and 0xff) shr (8 - cs)
        val all = BigInteger(1, entropy).shiftLeft(cs).or(BigInteger.valueOf(checksum.toLong()))
        // Words are read from the most significant end, 11 bits at a time. For example, 128 + 4 =
        // 132 bits give 12 words.
        return (0 until (bits + cs) / 11).map { i ->
            words[all.shiftRight(11 * ((bits + cs) / 11 - 1 - i)).toInt() and 0x7ff]
        }.joinToString(" ")
    }

    /** The entropy of a phrase; throws on an unknown word, a wrong length or a wrong checksum. */
    @JvmStatic
    fun toEntropy(mnemonic: String): ByteArray {
        val ws = normalize(mnemonic).split(" ")
        require(ws.size in setOf(12, 15, 18, 21, 24)) { "a phrase has 12, 15, 18, 21 or 24 words" }
        var all = BigInteger.ZERO
        // Builds one integer by shifting in 11 bits per word; a word missing from the list throws.
        for (w in ws) all = all.shiftLeft(11).or(BigInteger.valueOf((index[w] ?: throw IllegalArgumentException("not a BIP39 word: $w")).toLong()))
        // Gives the checksum length: 12 words give 132 / 33 = 4 bits and 24 words give 8. The
        // entropy is then cs * 4 bytes, for example 16 or 32.
        val cs = ws.size * 11 / 33
        // Dropping the checksum leaves the entropy, but toByteArray may lose leading zero bytes or
        // add a sign byte.
        val bytes = all.shiftRight(cs).toByteArray()
        val entropy = ByteArray(cs * 4)
        val n = minOf(bytes.size, entropy.size)
        // Copies the low-order bytes right-aligned, so lost leading zeros reappear and a sign byte
        // is cut off.
        System.arraycopy(bytes, bytes.size - n, entropy, entropy.size - n, n)
        val expected = (Hashes.sha256(entropy)[0].toInt() and 0xff) shr (8 - cs)
        // The low cs bits of the combined value must equal the checksum recomputed from the
        // recovered entropy.
        require(all.toInt() and ((1 shl cs) - 1) == expected) { "phrase checksum does not match" }
        return entropy
    }

    @JvmStatic
    fun validate(mnemonic: String): Boolean = runCatching { toEntropy(mnemonic) }.isSuccess

    /** Trimmed, lower-case, single spaces. */
    @JvmStatic
    fun normalize(mnemonic: String): String = mnemonic.trim().lowercase().split(Regex("\\s+")).joinToString(" ")

    /** PBKDF2-HMAC-SHA512(NFKD phrase, "mnemonic" + NFKD passphrase, 2048 rounds, 64 bytes). */
    @JvmStatic
    fun toSeed(mnemonic: String, passphrase: String): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA512Digest())
        // The salt is "mnemonic" followed by the passphrase; 2048 rounds with 512 bits requested
        // yield the 64-byte seed.
        gen.init(Bytes.utf8(nfkd(mnemonic)), Bytes.utf8("mnemonic" + nfkd(passphrase)), 2048)
        return (gen.generateDerivedParameters(512) as KeyParameter).key
    }

    private fun nfkd(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKD)
}
