package org.caltarex.sdk.tx

import org.caltarex.sdk.Amounts
import org.caltarex.sdk.Caltarex
import org.caltarex.sdk.TxType
import org.caltarex.sdk.crypto.Hashes

/**
 * Common fields shared by every transaction preparer's unsigned result.
 *
 * The preimage, hash, fee and the attach step behave identically across all
 * transaction types; only the `payload` bytes and the body [fields] differ.
 *
 * @property type the [TxType].
 * @property timestamp transaction timestamp.
 * @property nonce transaction nonce.
 * @property senderAddress the sender's address.
 * @property fields the typed body fields that became [payload].
 * @property payload canonical payload bytes covered by the signature.
 * @property networkId the domain-separation network id (default `"caltarex"`).
 */
class UnsignedTx(
    val type: TxType,
    val timestamp: Long,
    fee: Any,
    val nonce: Long,
    val senderAddress: String,
    val fields: TxFields,
    val payload: ByteArray,
    val networkId: String = Caltarex.NETWORK_ID,
) {
    /** Normalized fixed-point fee. */
    val fee: String = Amounts.normalize(fee)

    /**
     * The deterministic preimage to sign.
     */
    fun preimage(): ByteArray =
        Payloads.transactionBytes(
            timestamp = timestamp,
            fee = fee,
            nonce = nonce,
            senderAddress = senderAddress,
            payload = payload,
            networkId = networkId,
        )

    /** The transaction hash computed from [preimage]. */
    fun hash(): String = Hashes.hashPreimage(preimage())

    /**
     * Attaches the locally produced signature and public key, returning the
     * signed transaction.
     *
     * @param signature the signature, hex-encoded.
     * @param senderPublicKey the sender's public key, hex-encoded.
     */
    fun withSignature(signature: String, senderPublicKey: String): SignedTx =
        SignedTx(this, hash(), signature, senderPublicKey)
}
