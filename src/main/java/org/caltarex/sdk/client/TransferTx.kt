/*
 * Holds one transfer transaction read from JSON, with the fields it shares with BaseTx plus
 * transfer-only ones. Callers pass a parsed tx element to the static from factory, which reads
 * each field by key and returns the value object.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** Transfer transaction. */
data class TransferTx(
    override val hash: String,
    override val timestamp: Long,
    override val fee: BigDecimal,
    override val senderAddress: String,
    override val senderSignature: String,
    override val senderPublicKey: String,
    override val blockHash: String?,
    val status: Boolean,
    val amount: BigDecimal,
    val recipientAddress: String?,
    val data: String?,
    val results: List<ReceiptResult>?,
) : BaseTx() {
    companion object {
        @JvmStatic fun from(e: JsonElement?): TransferTx {
            // Each later lookup reads from the object o returned here, under the label "tx".
            val o = reqObj(e, "tx")
            // status becomes true whenever optBool yields null, such as for a missing key. results
            // stays null unless the value is a JsonArray, and then each element goes through
            // ReceiptResult.from.
            return TransferTx(
                hash = str(o["hash"]),
                timestamp = long(o["timestamp"]),
                fee = dec(o["fee"]),
                senderAddress = str(o["senderAddress"]),
                senderSignature = str(o["senderSignature"]),
                senderPublicKey = str(o["senderPublicKey"]),
                blockHash = optStr(o["blockHash"]),
                status = optBool(o["status"]) ?: true,
                amount = dec(o["amount"]),
                recipientAddress = optStr(o["recipientAddress"]),
                data = optStr(o["data"]),
                results = (o["results"] as? JsonArray)?.map { ReceiptResult.from(it) },
            )
        }
    }
}
