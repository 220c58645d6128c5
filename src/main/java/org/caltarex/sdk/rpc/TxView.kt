package org.caltarex.sdk.rpc

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.caltarex.sdk.TokenOp
import org.caltarex.sdk.client.JsonUtil

/**
 * Decoded transaction. Per-kind fields are `null` when they do not apply to the
 * transaction's `type`.
 */
public data class TxView(
    val hash: String,
    val type: String?,
    val status: TxStatus,
    val timestamp: Long?,
    val fee: BigDecimal?,
    val nonce: Long?,
    val senderAddress: String?,
    val senderPublicKey: String?,
    val senderSignature: String?,
    val blockHash: String?,
    val blockHeight: Long?,
    /** Present only if the response carries a receipt object. */
    val receipt: ReceiptView?,
    // transfer
    val amount: BigDecimal?,
    val recipientAddress: String?,
    val data: String?,
    // stake
    val validatorKey: String?,
    // token
    val op: TokenOp?,
    val tokenId: String?,
    val symbol: String?,
    val name: String?,
    val decimals: Int?,
    val cap: BigInteger?,
    val tokenAmount: BigInteger?,
    val recipient: String?,
    // slash
    val offenderKey: String?,
    val slot: Long?,
    /** True only when the response explicitly sets `timedOut` to true. */
    val timedOut: Boolean,
) {
    /** True when the status is FINAL. */
    val isFinal: Boolean get() = status == TxStatus.FINAL

    public companion object {
        @JvmStatic
        public fun from(e: JsonElement?): TxView {
            val o = JsonUtil.reqObj(e, "tx")
            val type = JsonUtil.optStr(o["type"])
            val isToken = type == "token"
            return TxView(
                hash = JsonUtil.str(o["hash"], "hash"),
                type = type,
                status = TxStatus.from(JsonUtil.optStr(o["status"])),
                timestamp = JsonUtil.optLong(o["timestamp"]),
                fee = JsonUtil.optDec(o["fee"]),
                nonce = JsonUtil.optLong(o["nonce"]),
                senderAddress = JsonUtil.optStr(o["senderAddress"]),
                senderPublicKey = JsonUtil.optStr(o["senderPublicKey"]),
                senderSignature = JsonUtil.optStr(o["senderSignature"]),
                blockHash = JsonUtil.optStr(o["blockHash"]),
                blockHeight = JsonUtil.optLong(o["blockHeight"]),
                receipt = (o["receipt"] as? JsonObject)?.let { ReceiptView.from(it) },
                // For a token tx the wire `amount` is the smallest-unit tokenAmount,
                // so leave it null unless this is not a token tx.
                amount = if (isToken) null else JsonUtil.optDec(o["amount"]),
                recipientAddress = JsonUtil.optStr(o["recipientAddress"]),
                data = JsonUtil.optStr(o["data"]),
                validatorKey = JsonUtil.optStr(o["validatorKey"]),
                op = TokenOp.fromWireName(JsonUtil.optStr(o["op"])),
                tokenId = JsonUtil.optStr(o["tokenId"]),
                symbol = JsonUtil.optStr(o["symbol"]),
                name = JsonUtil.optStr(o["name"]),
                decimals = JsonUtil.optInt(o["decimals"]),
                cap = JsonUtil.optBig(o["cap"]),
                tokenAmount = if (isToken) JsonUtil.optBig(o["amount"]) else null,
                recipient = JsonUtil.optStr(o["recipient"]),
                offenderKey = JsonUtil.optStr(o["offenderKey"]),
                slot = JsonUtil.optLong(o["slot"]),
                timedOut = JsonUtil.optBool(o["timedOut"]) == true,
            )
        }
    }
}
