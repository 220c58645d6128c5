package org.caltarex.sdk.tx

import org.caltarex.sdk.Amounts
import org.caltarex.sdk.Caltarex
import org.caltarex.sdk.crypto.Bytes

/**
 * Build the canonical `unsignedTxBytes` + per-type payload bytes.
 *
 * Transaction envelope (`unsignedTxBytes`):
 *
 *   networkId(utf8) ‖ timestamp(i64be) ‖ fee(i64be) ‖ nonce(i64be) ‖ senderAddress(utf8) ‖ payload
 *
 * Per-type payloads concatenate a big-endian int64 for amounts and utf8 for strings.
 */
public object Payloads {

    @JvmStatic
    @JvmOverloads
    public fun transactionBytes(
        timestamp: Long, fee: Any, nonce: Long, senderAddress: String, payload: ByteArray,
        networkId: String = Caltarex.NETWORK_ID,
    ): ByteArray = Bytes.concat(
        Bytes.utf8(networkId),
        Bytes.i64be(timestamp),
        Bytes.i64be(Amounts.toScaledLong(fee)),
        Bytes.i64be(nonce),
        Bytes.utf8(senderAddress),
        payload,
    )

    /** TRANSFER payload: amount(i64be) ‖ recipientAddress(utf8) ‖ data(utf8). */
    @JvmStatic
    @JvmOverloads
    public fun transfer(amount: Any, recipientAddress: String, data: String? = null): ByteArray =
        Bytes.concat(Bytes.i64be(Amounts.toScaledLong(amount)), Bytes.utf8(recipientAddress), Bytes.utf8(data ?: ""))

    /** REGISTER_VALIDATOR payload: amount(i64be) ‖ validatorKey(utf8). */
    @JvmStatic
    public fun registerValidator(amount: Any, validatorKey: String): ByteArray =
        Bytes.concat(Bytes.i64be(Amounts.toScaledLong(amount)), Bytes.utf8(validatorKey))

    /** EXIT_VALIDATOR payload: validatorKey(utf8). */
    @JvmStatic
    public fun exitValidator(validatorKey: String): ByteArray = Bytes.utf8(validatorKey)

    /** TOKEN payload: op(u8) ‖ tokenId? ‖ symbol? ‖ name? ‖ decimals(ser32) ‖ cap? ‖ amount? ‖ recipient? (len-prefixed optional strings). */
    @JvmStatic
    public fun token(
        op: Int, tokenId: String?, symbol: String?, name: String?, decimals: Int,
        cap: String?, amount: String?, recipient: String?,
    ): ByteArray = Bytes.concat(
        byteArrayOf((op and 0xFF).toByte()),
        Bytes.lenPrefixed(tokenId),
        Bytes.lenPrefixed(symbol),
        Bytes.lenPrefixed(name),
        Bytes.ser32(decimals),
        Bytes.lenPrefixed(cap),
        Bytes.lenPrefixed(amount),
        Bytes.lenPrefixed(recipient),
    )
}
