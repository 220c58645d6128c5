package org.caltarex.sdk.crypto

import java.nio.ByteBuffer
import java.util.Base64

/** Byte encodings of the wire format: hex, UTF-8, big-endian integers, length prefixes, Base64. */
object Bytes {

    /** Lowercase hex. */
    @JvmStatic
    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Hex of either case, with or without `0x`. */
    @JvmStatic
    fun fromHex(hex: String): ByteArray {
        val h = hex.removePrefix("0x").removePrefix("0X")
        require(h.length % 2 == 0 && h.all { Character.digit(it, 16) >= 0 }) { "not a hex string: $hex" }
        return ByteArray(h.length / 2) { ((Character.digit(h[2 * it], 16) shl 4) + Character.digit(h[2 * it + 1], 16)).toByte() }
    }

    @JvmStatic
    fun utf8(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

    /** 8-byte big-endian. */
    @JvmStatic
    fun i64be(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()

    /** 4-byte big-endian. */
    @JvmStatic
    fun ser32(v: Int): ByteArray = ByteBuffer.allocate(4).putInt(v).array()

    /** ser32(UTF-8 length) ‖ UTF-8; null is written as "". */
    @JvmStatic
    fun lenPrefixed(s: String?): ByteArray = utf8(s ?: "").let { concat(ser32(it.size), it) }

    @JvmStatic
    fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteBuffer.allocate(parts.sumOf { it.size })
        parts.forEach { out.put(it) }
        return out.array()
    }

    @JvmStatic
    fun toBase64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    @JvmStatic
    fun fromBase64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
