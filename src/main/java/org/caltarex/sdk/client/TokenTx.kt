/*
 * Models a token operation transaction and builds it from JSON. Required fields are read with
 * JsonUtil's str, long, dec and int helpers, while blockHash, cap, amount and recipient go through
 * the opt helpers, so they may be null. The operation is stored as an integer code and turned into
 * a TokenOp by TokenOp.fromCode.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.TokenOp

/**
 * Token operation transaction.
 */
data class TokenTx(
    override val hash: String,
    override val timestamp: Long,
    override val fee: BigDecimal,
    override val senderAddress: String,
    override val senderSignature: String,
    override val senderPublicKey: String,
    override val blockHash: String?,
    val op: TokenOp,
    val tokenId: String,
    val symbol: String,
    val name: String,
    val decimals: Int,
    val cap: BigInteger?,
    val amount: BigInteger?,
    val recipient: String?
) : BaseTx() {

    companion object {
        /**
         * Lets Java callers write TokenTx.from(...) without going through Companion.
         */
        @JvmStatic
        fun from(e: JsonElement?): TokenTx {
            // The input may be null, so it goes through JsonUtil.reqObj with the label "tx" before
            // any field is read.
            val j = JsonUtil.reqObj(e, "tx")
            // Arguments are positional and must follow the constructor order: base fields, then
            // op, the token fields, decimals, cap, amount and recipient.
            return TokenTx(
                JsonUtil.str(j["hash"]), JsonUtil.long(j["timestamp"]), JsonUtil.dec(j["fee"]),
                JsonUtil.str(j["senderAddress"]), JsonUtil.str(j["senderSignature"]),
                JsonUtil.str(j["senderPublicKey"]), JsonUtil.optStr(j["blockHash"]),
                TokenOp.fromCode(JsonUtil.int(j["op"])),
                JsonUtil.str(j["tokenId"]), JsonUtil.str(j["symbol"]), JsonUtil.str(j["name"]),
                JsonUtil.int(j["decimals"]),
                JsonUtil.optBig(j["cap"]), JsonUtil.optBig(j["amount"]), JsonUtil.optStr(j["recipient"])
            )
        }
    }
}
