/*
 * Declares, as an interface with no body here, the operations for mnemonics, private keys,
 * addresses, hash signing, password vaults and amounts. Keys, hashes and addresses pass as hex
 * strings, signatures as Base64 text, vault blobs as JSON objects and amounts as strings.
 */
package org.caltarex.jz.api

import kotlinx.serialization.json.JsonObject

interface KeyOps {
    fun generateMnemonic(words: Int): String
    fun validateMnemonic(mnemonic: String): Boolean
    fun normalizeMnemonic(mnemonic: String): String
    fun fromMnemonic(mnemonic: String, passphrase: String): KeyInfo
    fun fromPrivateKey(privateKeyHex: String): KeyInfo
    /** Is [hex] an acceptable private key? */
    fun isValidPrivateKey(hex: String): Boolean
    fun isValidAddress(address: String): Boolean
    fun checksumAddress(address: String): String
    fun addressOfPublicKey(publicKeyHex: String): String
    /**
     * Returns the signature as a string that verifyHash accepts in its signatureB64 argument.
     */
    fun signHash(hashHex: String, privateKeyHex: String): String
    fun verifyHash(hashHex: String, signatureB64: String, publicKeyHex: String): Boolean
    fun encryptVault(secret: String, password: String): JsonObject
    fun decryptVault(blob: JsonObject, password: String): String
    fun formatJnz(amount: String): String
    fun isValidAmount(amount: String): Boolean
    fun normalizeAmount(amount: String): String
    /** Compare two amounts (negative / zero / positive). */
    fun compareAmounts(a: String, b: String): Int
    /**
     * Takes a transaction kind and its JSON fields, and returns SignedTxData signed with the given
     * key.
     */
    fun buildAndSign(kind: String, fields: JsonObject, privateKeyHex: String): SignedTxData
}
