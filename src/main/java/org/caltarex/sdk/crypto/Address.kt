package org.caltarex.sdk.crypto

import org.bouncycastle.crypto.digests.KeccakDigest

/**
 * Addresses: `0x` + the last 20 bytes of Keccak-256 over the compressed public key, in
 * lowercase; the display form carries the EIP-55 checksum in its letter case.
 */
object Address {

    private val SHAPE = Regex("^0x[0-9a-fA-F]{40}$")

    @JvmStatic
    fun fromPublicKey(pub: ByteArray): String = "0x" + Bytes.toHex(keccak(pub).copyOfRange(12, 32))

    /** EIP-55: a letter is upper-case where the Keccak-256 nibble of the lowercase body is ≥ 8. */
    @JvmStatic
    fun toChecksum(address: String): String {
        require(SHAPE.matches(address)) { "not an address: $address" }
        val body = address.substring(2).lowercase()
        val h = Bytes.toHex(keccak(Bytes.utf8(body)))
        return "0x" + body.mapIndexed { i, c -> if (c.isLetter() && Character.digit(h[i], 16) >= 8) c.uppercaseChar() else c }.joinToString("")
    }

    /** 0x + 40 hex, all lower, all upper, or correctly checksummed. */
    @JvmStatic
    fun isValid(address: String): Boolean {
        if (!SHAPE.matches(address)) return false
        val body = address.substring(2)
        return body == body.lowercase() || body == body.uppercase() || isChecksumValid(address)
    }

    @JvmStatic
    fun isChecksumValid(address: String): Boolean = SHAPE.matches(address) && toChecksum(address) == address

    /** The validated lowercase form; IllegalArgumentException otherwise. */
    @JvmStatic
    fun normalize(address: String): String {
        require(isValid(address)) { "invalid address: $address" }
        return address.lowercase()
    }

    private fun keccak(data: ByteArray): ByteArray {
        val d = KeccakDigest(256)
        d.update(data, 0, data.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }
}
