/*
 * Holds a block's fields, adding a Merkle hash, transaction count and epoch index to the BaseBlock
 * overrides, and builds one from a JSON object by key.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

data class MainBlock(
    override val timestamp: Long,
    override val height: Long,
    override val previousHash: String,
    override val hash: String,
    override val signature: String,
    override val publicKey: String,
    val merkleHash: String,
    val transactionsCount: Long,
    val epochIndex: Long,
) : BaseBlock() {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): MainBlock {
            // A missing key makes the lookup yield null, which is passed on to JsonUtil as is.
            val o = JsonUtil.reqObj(e)
            // Arguments are positional, so they must keep the constructor's order; swapping two
            // same-typed fields would still compile.
            return MainBlock(
                JsonUtil.long(o["timestamp"]),
                JsonUtil.long(o["height"]),
                JsonUtil.str(o["previousHash"]),
                JsonUtil.str(o["hash"]),
                JsonUtil.str(o["signature"]),
                JsonUtil.str(o["publicKey"]),
                JsonUtil.str(o["merkleHash"]),
                JsonUtil.long(o["transactionsCount"]),
                JsonUtil.long(o["epochIndex"]),
            )
        }
    }
}
