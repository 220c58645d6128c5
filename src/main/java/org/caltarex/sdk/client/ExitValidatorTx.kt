/*
 * Parses one JSON transaction object into an ExitValidatorTx, reading the shared transaction
 * fields plus a validator key, with only the block hash read as nullable.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal

import kotlinx.serialization.json.JsonElement

/**
 * Transaction that exits a validator.
 */
data class ExitValidatorTx(
    override val hash: String,
    override val timestamp: Long,
    override val fee: BigDecimal,
    override val senderAddress: String,
    override val senderSignature: String,
    override val senderPublicKey: String,
    override val blockHash: String?,
    /** Validator node key */
    val validatorKey: String,
) : BaseTx() {
    companion object {
        /**
         * JvmStatic lets Java callers write ExitValidatorTx.from(e) without going through
         * Companion.
         */
        @JvmStatic
        fun from(e: JsonElement?): ExitValidatorTx {
            val o = JsonUtil.reqObj(e, "tx")
            // Arguments are positional, so they must follow the constructor's order. The validator
            // key falls back to validatorKey only when nodeKey is missing from the object, because
            // a JSON null arrives as a JsonNull element rather than a Kotlin null.
            return ExitValidatorTx(
                JsonUtil.str(o["hash"]),
                JsonUtil.long(o["timestamp"]),
                JsonUtil.dec(o["fee"]),
                JsonUtil.str(o["senderAddress"]),
                JsonUtil.str(o["senderSignature"]),
                JsonUtil.str(o["senderPublicKey"]),
                JsonUtil.optStr(o["blockHash"]),
                JsonUtil.str(o["nodeKey"] ?: o["validatorKey"], "nodeKey"),
            )
        }
    }
}
