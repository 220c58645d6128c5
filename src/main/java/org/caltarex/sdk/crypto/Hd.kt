/*
 * Derives BIP32 private keys from a seed. A master key and chain code come from HMAC-SHA512. Each
 * path step then feeds the current chain code and either the private key or its compressed public
 * key into HMAC-SHA512 again, and adds the left half to the key modulo the curve order.
 */
package org.caltarex.sdk.crypto

import java.math.BigInteger
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/** BIP32 private derivation from a BIP39 seed; the default path is `m/0/0/0`. */
object Hd {

    const val DEFAULT_PATH = "m/0/0/0"

    /**
     * The secp256k1 group order; every child key is reduced modulo this value.
     */
    private val n = BigInteger("fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141", 16)

    class Key(val priv: ByteArray, val chainCode: ByteArray)

    @JvmStatic
    fun mnemonicToSeed(mnemonic: String, passphrase: String): ByteArray = Mnemonic.toSeed(mnemonic, passphrase)

    /** Walk [path] (`m/…`, `'` marks a hardened index) from the master key of [seed]. */
    @JvmStatic
    fun derivePath(seed: ByteArray, path: String): Key {
        val parts = path.trim().split("/")
        require(parts.first() == "m") { "a path starts with m: $path" }
        // HMAC-SHA512 keyed with "Bitcoin seed": the first 32 bytes become the master private key
        // and the last 32 the chain code.
        var key = hmac(Bytes.utf8("Bitcoin seed"), seed).let { Key(it.copyOfRange(0, 32), it.copyOfRange(32, 64)) }
        for (p in parts.drop(1)) {
            val hardened = p.endsWith("'")
            // The written index must be below 2^31; a trailing ' adds 2^31, so "0'" becomes
            // 0x80000000. Its negative Int still serialises to the bytes 80 00 00 00.
            val i = p.removeSuffix("'").toLong().also { require(it in 0 until 0x80000000L) { "bad path index $p" } }
                .let { if (hardened) it + 0x80000000L else it }.toInt()
            val k = BigInteger(1, key.priv)
            // A hardened step hashes 0x00 ‖ private key ‖ index; a normal step hashes the 33-byte
            // public key ‖ index.
            val data = if (hardened) Bytes.concat(byteArrayOf(0), key.priv, Bytes.ser32(i))
            else Bytes.concat(Secp256k1.publicKey(k), Bytes.ser32(i))
            val digest = hmac(key.chainCode, data)
            val child = BigInteger(1, digest.copyOfRange(0, 32)).add(k).mod(n)
            // A child key of zero is rejected rather than returned.
            require(child.signum() != 0) { "invalid child key at $p" }
            key = Key(to32(child), digest.copyOfRange(32, 64))
        }
        return key
    }

    @JvmStatic
    fun deriveDefault(seed: ByteArray): Key = derivePath(seed, DEFAULT_PATH)

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA512Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(64).also { mac.doFinal(it, 0) }
    }

    private fun to32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        // Right-aligns into 32 bytes. A 33-byte toByteArray with a sign byte loses its first byte,
        // and a 31-byte value gains one leading zero.
        return ByteArray(32).also { System.arraycopy(b, maxOf(0, b.size - 32), it, maxOf(0, 32 - b.size), minOf(32, b.size)) }
    }
}
