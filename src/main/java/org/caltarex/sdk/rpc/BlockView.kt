/*
 * Converts one block object from the RPC's JSON into an immutable BlockView, reading each field
 * through JsonUtil helpers and each nested transaction through TxView.from. Required fields use
 * the str and long readers. Optional fields use the opt readers and stay null, except
 * transactionsCount, which falls back to 0.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** A block as returned by the RPC. */
data class BlockView(
    val type: String,
    val height: Long,
    val hash: String,
    val previousHash: String,
    val timestamp: Long,
    val producer: String,
    val signature: String,
    val epochIndex: Long?,
    val transactionsCount: Long,
    val transactionMerkleHash: String?,
    val stateMerkleHash: String?,
    val receiptMerkleHash: String?,
    val activeAnchorCount: Int?,
    val validators: List<String>?,
    val transactions: List<TxView>?,
) {
    companion object {
        /**
         * Lets Java callers write BlockView.from(element) without going through Companion.
         */
        @JvmStatic
        fun from(e: JsonElement?): BlockView {
            // The element becomes a JSON object via JsonUtil.reqObj, with "block" passed as its
            // label; every key below is read from that object.
            val o = JsonUtil.reqObj(e, "block")
            // For validators and transactions, a missing key or a value that is not an array gives
            // null rather than an empty list.
            return BlockView(
                type = JsonUtil.str(o["type"]),
                height = JsonUtil.long(o["height"]),
                hash = JsonUtil.str(o["hash"]),
                previousHash = JsonUtil.str(o["previousHash"]),
                timestamp = JsonUtil.long(o["timestamp"]),
                producer = JsonUtil.str(o["producer"]),
                signature = JsonUtil.str(o["signature"]),
                epochIndex = JsonUtil.optLong(o["epochIndex"]),
                transactionsCount = JsonUtil.optLong(o["transactionsCount"]) ?: 0L,
                transactionMerkleHash = JsonUtil.optStr(o["transactionMerkleHash"]),
                stateMerkleHash = JsonUtil.optStr(o["stateMerkleHash"]),
                receiptMerkleHash = JsonUtil.optStr(o["receiptMerkleHash"]),
                activeAnchorCount = JsonUtil.optInt(o["activeAnchorCount"]),
                validators = (o["validators"] as? JsonArray)?.map { JsonUtil.str(it) },
                transactions = (o["transactions"] as? JsonArray)?.map { TxView.from(it) },
            )
        }
    }
}
