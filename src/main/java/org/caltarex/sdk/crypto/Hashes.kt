/*
 * Collects the protocol's digests: plain SHA-256 through the JDK, PBKDF2 with HMAC-SHA256 through
 * BouncyCastle, and the transaction hash as lowercase hex of SHA-256.
 */
package org.caltarex.sdk.crypto

import java.security.MessageDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/** The hashes of the protocol. */
object Hashes {

    /**
     * A new MessageDigest is taken on every call, so no digest state is shared between callers.
     */
    @JvmStatic
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    @JvmStatic
    fun pbkdf2Sha256(password: ByteArray, salt: ByteArray, iterations: Int, keyBytes: Int): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA256Digest())
        gen.init(password, salt, iterations)
        // The generator takes a length in bits, so asking for 32 bytes requests 256 bits.
        return (gen.generateDerivedParameters(keyBytes * 8) as KeyParameter).key
    }

    /** Transaction hash: lowercase hex of SHA-256 over the preimage. */
    @JvmStatic
    fun hashPreimage(preimage: ByteArray): String = Bytes.toHex(sha256(preimage))
}
