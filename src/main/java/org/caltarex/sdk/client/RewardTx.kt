/*
 * Builds a reward transaction from JSON. from() first gets an object through JsonUtil.reqObj, then
 * reads each property from the key of the same name. The six overridden properties fill members
 * that BaseTx declares, and reward and recipientAddress belong only to this type.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement

public data class RewardTx(
    override val hash: String,
    override val timestamp: Long,
    override val fee: BigDecimal,
    override val senderAddress: String,
    override val senderSignature: String,
    override val senderPublicKey: String,
    override val blockHash: String?,
    public val reward: BigDecimal,
    public val recipientAddress: String,
) : BaseTx() {
    public companion object {
        @JvmStatic
        public fun from(e: JsonElement?): RewardTx {
            val o = JsonUtil.reqObj(e, "tx")
            // Only blockHash is read with optStr, to match its nullable type; fee and reward go
            // through dec into BigDecimal.
            return RewardTx(
                hash = JsonUtil.str(o["hash"]),
                timestamp = JsonUtil.long(o["timestamp"]),
                fee = JsonUtil.dec(o["fee"]),
                senderAddress = JsonUtil.str(o["senderAddress"]),
                senderSignature = JsonUtil.str(o["senderSignature"]),
                senderPublicKey = JsonUtil.str(o["senderPublicKey"]),
                blockHash = JsonUtil.optStr(o["blockHash"]),
                reward = JsonUtil.dec(o["reward"]),
                recipientAddress = JsonUtil.str(o["recipientAddress"]),
            )
        }
    }
}
