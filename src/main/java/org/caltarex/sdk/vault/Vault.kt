package org.caltarex.sdk.vault

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.caltarex.sdk.crypto.Bytes
import org.caltarex.sdk.crypto.Hashes

/** Password-to-secret vault: AES-256-GCM, PBKDF2-HMAC-SHA256 250k iters. */
object Vault {
    const val VERSION = 1
    const val ITERATIONS = 250_000

    private val rnd = SecureRandom()

    private fun key(password: String, salt: ByteArray): SecretKeySpec =
        SecretKeySpec(Hashes.pbkdf2Sha256(Bytes.utf8(password), salt, ITERATIONS, 32), "AES")

    /** Encrypt [secret] under [password] (random salt + IV per call). */
    @JvmStatic
    fun encrypt(secret: String, password: String): VaultBlob {
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        val ctAndTag = c.doFinal(Bytes.utf8(secret))                 // JCA: ct || tag appended
        return VaultBlob(Bytes.toBase64(salt), Bytes.toBase64(iv), Bytes.toBase64(ctAndTag))
    }

    /** Decrypt a [blob] with [password]. Throws [VaultException] on a wrong password
     *  or tampered blob (GCM auth failure). */
    @JvmStatic
    fun decrypt(blob: VaultBlob, password: String): String {
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                key(password, Bytes.fromBase64(blob.salt)),
                GCMParameterSpec(128, Bytes.fromBase64(blob.iv)),
            )
            String(c.doFinal(Bytes.fromBase64(blob.ct)), Charsets.UTF_8)
        } catch (e: Exception) {
            throw VaultException("wrong password or corrupted vault", e)
        }
    }
}
