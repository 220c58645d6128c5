package org.caltarex.sdk.tx

import org.caltarex.sdk.TxType

/** A signed transaction ready to submit — do not mutate. */
public class SignedTx(
    public val unsigned: UnsignedTx,
    public val hash: String,
    public val signature: String,
    public val senderPublicKey: String,
) {
    public val type: TxType get() = unsigned.type
    public val restPath: String get() = type.restPath
    public val rpcMethod: String get() = type.rpcMethod
    public val fields: TxFields get() = unsigned.fields

    /** JSON body for REST submission. */
    public fun toRestBody(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "timestamp" to unsigned.timestamp,
        "fee" to unsigned.fee,
        "nonce" to unsigned.nonce,
        "hash" to hash,
        "senderAddress" to unsigned.senderAddress,
        "senderPublicKey" to senderPublicKey,
        "senderSignature" to signature,
    ).apply { putAll(unsigned.fields.toBody()) }

    /** JSON-RPC params; same as the REST body. */
    public fun toRpcParams(): Map<String, Any?> = toRestBody()
}
