/*
 * Wraps BouncyCastle's secp256k1 for key and signature work. sign produces a deterministic ECDSA
 * signature, replaces a high s with n − s, and emits Base64 DER. verifyHash parses that form back
 * and refuses high-S signatures before verifying. randomPrivateKey draws random bytes until
 * isValidPrivateKey accepts them. signHash and verifyHash take hex inputs and convert them through
 * Bytes before the curve code runs.
 */
package org.caltarex.sdk.crypto

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

/**
 * secp256k1 keys and signatures: 33-byte compressed public keys; RFC-6979 deterministic
 * ECDSA over a 32-byte hash (signed as it is), s normalised to low-S, DER, Base64.
 */
object Secp256k1 {

    private val params = CustomNamedCurves.getByName("secp256k1")
    private val domain = ECDomainParameters(params.curve, params.g, params.n, params.h)
    private val n: BigInteger = params.n
    /**
     * n / 2 rounded down; an s above this counts as high-S.
     */
    private val halfN: BigInteger = n.shiftRight(1)
    private val rnd = SecureRandom()

    /** The 33-byte compressed public key of [d]. */
    @JvmStatic
    fun publicKey(d: BigInteger): ByteArray = params.g.multiply(d).normalize().getEncoded(true)

    /** Base64 DER signature of a 32-byte [hash]. */
    @JvmStatic
    fun sign(hash: ByteArray, d: BigInteger): String {
        // HMacDSAKCalculator derives the nonce from the key and hash (RFC 6979), so the same
        // inputs always give the same signature.
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(d, domain))
        // Destructuring works through the private component1 and component2 declared at the end of
        // the object.
        val (r, s) = signer.generateSignature(hash)
        // Both s and n − s verify, so switching to the lower one keeps each signature in a single
        // accepted form.
        val low = if (s > halfN) n - s else s
        return Bytes.toBase64(DERSequence(arrayOf(ASN1Integer(r), ASN1Integer(low))).encoded)
    }

    /**
     * The private key hex is read as an unsigned big-endian number.
     */
    @JvmStatic
    fun signHash(hashHex: String, privHex: String): String =
        sign(Bytes.fromHex(hashHex), BigInteger(1, Bytes.fromHex(privHex)))

    /** False on a malformed hash, signature or key, and on a high-S signature. */
    @JvmStatic
    fun verifyHash(hashHex: String, sigB64: String, pubHex: String): Boolean = try {
        // A signature with fewer than two elements throws at getObjectAt, and the catch below
        // turns that into false.
        val seq = ASN1Sequence.getInstance(Bytes.fromBase64(sigB64))
        val r = ASN1Integer.getInstance(seq.getObjectAt(0)).positiveValue
        val s = ASN1Integer.getInstance(seq.getObjectAt(1)).positiveValue
        val hash = Bytes.fromHex(hashHex)
        // The hash must be exactly 32 bytes, and any s above halfN is rejected even when the curve
        // math would accept it.
        if (seq.size() != 2 || hash.size != 32 || s > halfN) false
        else ECDSASigner().run {
            // decodePoint reads the public key bytes and throws on an encoding it cannot parse,
            // which also ends in false.
            init(false, ECPublicKeyParameters(params.curve.decodePoint(Bytes.fromHex(pubHex)), domain))
            verifySignature(hash, r, s)
        }
    } catch (e: Exception) {
        false
    }

    /** 64 hex characters with 1 ≤ k < n. */
    @JvmStatic
    fun isValidPrivateKey(hex: String): Boolean =
        hex.length == 64 && hex.all { Character.digit(it, 16) >= 0 } &&
            BigInteger(hex, 16).let { it.signum() > 0 && it < n }

    @JvmStatic
    fun randomPrivateKey(): ByteArray {
        // Rejection sampling: bytes that fall outside 1 ≤ k < n are discarded and redrawn, which
        // rarely happens because n lies close to 2^256.
        while (true) {
            val k = ByteArray(32).also { rnd.nextBytes(it) }
            if (isValidPrivateKey(Bytes.toHex(k))) return k
        }
    }

    /**
     * Lets the two-element array from generateSignature be destructured as (r, s).
     */
    private operator fun Array<BigInteger>.component1() = this[0]
    private operator fun Array<BigInteger>.component2() = this[1]
}
