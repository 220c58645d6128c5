package org.caltarex.sdk.vault

/** The encrypted payload. Map shape: `{v, salt, iv, ct}`. */
public data class VaultBlob(
    val salt: String,   // base64 PBKDF2 salt
    val iv: String,     // base64 GCM nonce (12 bytes)
    val ct: String,     // base64 ciphertext || tag
) {
    val v: Int
        get() = Vault.VERSION

    /** Serialize to a Map. */
    public fun toMap(): Map<String, Any> = linkedMapOf("v" to v, "salt" to salt, "iv" to iv, "ct" to ct)

    public companion object {
        /** Parse a blob from a Map; throws [VaultException] on an unsupported version. */
        @JvmStatic
        public fun fromMap(m: Map<String, Any?>): VaultBlob {
            if ((m["v"] as? Number)?.toInt() != Vault.VERSION) {
                throw VaultException("unsupported vault version ${m["v"]}")
            }
            return VaultBlob(salt = m["salt"] as String, iv = m["iv"] as String, ct = m["ct"] as String)
        }
    }
}
