/*
 * Implements the key, vault, amount and offline-transaction operations by handing each call to the
 * SDK helpers. It turns bad input into a JzException that carries an exit code and a category. A
 * leading "0x" is stripped from hex arguments before they reach the SDK. Transactions are built
 * from a flat JSON field map: the common fields are read first, then the kind (and for tokens the
 * op) picks the TxBuilder call. The result is signed by an Account made from the private key, and
 * anything thrown along that path goes through Errors.map.
 */
package org.caltarex.jz.sdk

import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.api.KeyInfo
import org.caltarex.jz.api.KeyOps
import org.caltarex.jz.api.SignedTxData
import org.caltarex.sdk.Account
import org.caltarex.sdk.Amounts
import org.caltarex.sdk.Caltarex
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.crypto.Address
import org.caltarex.sdk.crypto.Bytes
import org.caltarex.sdk.crypto.Mnemonic
import org.caltarex.sdk.crypto.Secp256k1
import org.caltarex.sdk.tx.TxBuilder
import org.caltarex.sdk.tx.UnsignedTx
import org.caltarex.sdk.vault.Vault
import org.caltarex.sdk.vault.VaultBlob

/**
 * Adapter over the SDK's own crypto primitives.
 */
internal class SdkKeyOps : KeyOps {

    // ---------------- mnemonic ----------------

    override fun generateMnemonic(words: Int): String {
        // Entropy grows by 32 bits for every three words, so 12 words give 128 bits and 24 give
        // 256. Any other count is a usage error before the SDK is called.
        val bits = when (words) {
            12 -> 128; 15 -> 160; 18 -> 192; 21 -> 224; 24 -> 256
            else -> throw JzException(ExitCodes.USAGE, "usage", "--words must be 12, 15, 18, 21 or 24")
        }
        return Mnemonic.generate(bits)
    }

    override fun validateMnemonic(mnemonic: String): Boolean = Mnemonic.validate(mnemonic)

    override fun normalizeMnemonic(mnemonic: String): String = Mnemonic.normalize(mnemonic)

    override fun fromMnemonic(mnemonic: String, passphrase: String): KeyInfo {
        // The phrase is checked here so that a bad one gives a WALLET error with a readable
        // message and never reaches Account.fromMnemonic.
        if (!Mnemonic.validate(mnemonic)) {
            throw JzException(ExitCodes.WALLET, "mnemonic",
                "not a valid BIP39 English phrase (word list or checksum)")
        }
        return info(Account.fromMnemonic(mnemonic, passphrase))
    }

    // ---------------- keys ----------------

    override fun fromPrivateKey(privateKeyHex: String): KeyInfo {
        // Only a lowercase "0x" prefix is removed. "0X" or surrounding whitespace is passed on
        // unchanged.
        val clean = privateKeyHex.removePrefix("0x")
        if (!Secp256k1.isValidPrivateKey(clean)) {
            throw JzException(ExitCodes.WALLET, "key",
                "not a valid secp256k1 private key (64 hex chars, 1 ≤ k < n)")
        }
        return info(Account.fromPrivateKey(clean))
    }

    /**
     * Copies the address, checksum address, public key hex and private key hex of the Account into
     * KeyInfo.
     */
    private fun info(a: Account) =
        KeyInfo(a.address, a.checksumAddress, a.publicKeyHex, a.privateKeyHex)

    override fun isValidPrivateKey(hex: String): Boolean =
        Secp256k1.isValidPrivateKey(hex.removePrefix("0x"))

    override fun isValidAddress(address: String): Boolean = Address.isValid(address)

    override fun checksumAddress(address: String): String = Address.toChecksum(address)

    /**
     * The address from the public key is always passed through toChecksum, so the result is in
     * checksum form.
     */
    override fun addressOfPublicKey(publicKeyHex: String): String =
        Address.toChecksum(Address.fromPublicKey(Bytes.fromHex(publicKeyHex.removePrefix("0x"))))

    // ---------------- sign / verify ----------------

    override fun signHash(hashHex: String, privateKeyHex: String): String =
        Secp256k1.signHash(hashHex.removePrefix("0x"), privateKeyHex.removePrefix("0x"))

    /**
     * The signature is base64 while the hash and key are hex, so only the two hex arguments have
     * the prefix stripped.
     */
    override fun verifyHash(hashHex: String, signatureB64: String, publicKeyHex: String): Boolean =
        Secp256k1.verifyHash(hashHex.removePrefix("0x"), signatureB64, publicKeyHex.removePrefix("0x"))

    // ---------------- vault ----------------

    override fun encryptVault(secret: String, password: String): JsonObject =
        JsonUtil.toElement(Vault.encrypt(secret, password).toMap()) as JsonObject

    /**
     * Unwraps the JSON values into plain values for VaultBlob.fromMap. String primitives become
     * their content, and numeric text that fits an Int becomes an Int (262144 → Int, while 1.5
     * stays the string "1.5"). Booleans and JSON null become the strings "true" and "null", and
     * nested objects or arrays become their JSON text.
     */
    override fun decryptVault(blob: JsonObject, password: String): String {
        val unwrapped = blob.mapValues { (_, v) ->
            val p = v as? JsonPrimitive
            when {
                p == null -> v.toString()
                p.isString -> p.content
                else -> p.content.toIntOrNull() ?: p.content
            }
        }
        return Vault.decrypt(VaultBlob.fromMap(unwrapped), password)
    }

    // ---------------- amounts ----------------

    override fun formatJnz(amount: String): String =
        Amounts.formatJnz(BigDecimal(amount).toPlainString())

    override fun isValidAmount(amount: String): Boolean = Amounts.isValid(amount)

    override fun normalizeAmount(amount: String): String = Amounts.normalize(amount)

    override fun compareAmounts(a: String, b: String): Int = Amounts.compare(a, b)

    // ---------------- tx build + sign (offline) ----------------

    // Optional fields come back as null when absent; required ones go through `requiredField`,
    // which throws a named "missing field" error.
    private fun requiredField(fields: JsonObject, k: String): String =
        fields[k]?.jsonPrimitive?.content
            ?: throw JzException(ExitCodes.USAGE, "tx", "missing field '$k'")

    /**
     * Returns null only when the key is absent. A JSON null comes back as the text "null", and an
     * object or array value makes jsonPrimitive throw.
     */
    private fun optionalField(fields: JsonObject, k: String): String? =
        fields[k]?.jsonPrimitive?.content

    /**
     * The common fields are read before the kind is examined, so a missing from, nonce, fee or
     * networkId is reported even when the kind is unknown.
     */
    override fun buildAndSign(kind: String, fields: JsonObject,
                              privateKeyHex: String): SignedTxData {
        try {
            val from = requiredField(fields, "from")
            // The nonce must parse as a Long. Non-numeric text throws NumberFormatException, which
            // the catch below passes to Errors.map.
            val nonce = requiredField(fields, "nonce").toLong()
            val fee = requiredField(fields, "fee")
            val net = requiredField(fields, "networkId")
            // Without a timestamp the current wall-clock time in milliseconds is used, so building
            // the same fields twice gives transactions with different timestamps.
            val ts = optionalField(fields, "timestamp")?.toLong() ?: System.currentTimeMillis()

            // Supported kinds are transfer, token, registerValidator and exitValidator.
            // registerValidator falls back to Caltarex.VALIDATOR_DEPOSIT when no amount is given.
            val tx: UnsignedTx = when (kind) {
                "transfer" -> TxBuilder.transfer(from, requiredField(fields, "to"), requiredField(fields, "amount"),
                    nonce, optionalField(fields, "data"), fee, ts, net)
                "token" -> {
                    // The token op picks one of create, mint, burn, transfer or setcap. For
                    // create, decimals defaults to 0 and cap and amount may be absent.
                    val op = requiredField(fields, "op")
                    when (op) {
                        "create" -> TxBuilder.Token.create(from, requiredField(fields, "symbol"),
                            requiredField(fields, "name"), nonce, optionalField(fields, "decimals")?.toInt() ?: 0,
                            optionalField(fields, "cap"), optionalField(fields, "amount"), fee, ts, net)
                        "mint" -> TxBuilder.Token.mint(from, requiredField(fields, "tokenId"),
                            requiredField(fields, "amount"), nonce, optionalField(fields, "recipient"), fee, ts, net)
                        "burn" -> TxBuilder.Token.burn(from, requiredField(fields, "tokenId"),
                            requiredField(fields, "amount"), nonce, fee, ts, net)
                        "transfer" -> TxBuilder.Token.transfer(from, requiredField(fields, "tokenId"),
                            requiredField(fields, "amount"), requiredField(fields, "recipient"), nonce, fee, ts, net)
                        "setcap" -> TxBuilder.Token.setCap(from, requiredField(fields, "tokenId"),
                            requiredField(fields, "cap"), nonce, fee, ts, net)
                        else -> throw JzException(ExitCodes.USAGE, "tx", "unknown token op '$op'")
                    }
                }
                "registerValidator" -> TxBuilder.registerValidator(from, requiredField(fields, "validatorKey"),
                    nonce, optionalField(fields, "amount") ?: Caltarex.VALIDATOR_DEPOSIT, fee, ts, net)
                "exitValidator" -> TxBuilder.exitValidator(from, requiredField(fields, "validatorKey"), nonce, fee, ts, net)
                else -> throw JzException(ExitCodes.USAGE, "tx", "unknown transaction kind '$kind'")
            }

            // Signing returns the hash, the REST body converted to a JsonObject, and the path that
            // body is meant for, which together form the SignedTxData.
            val signed = Account.fromPrivateKey(privateKeyHex.removePrefix("0x")).signTx(tx)
            return SignedTxData(signed.hash, JsonUtil.toElement(signed.toRestBody()) as JsonObject,
                signed.restPath)
        } catch (e: Throwable) {
            // Because Throwable is caught, the JzExceptions raised above and any SDK or parsing
            // errors all pass through Errors.map before they leave.
            throw Errors.map(e)
        }
    }
}
