/*
 * Models the first block as a BaseBlock subtype that adds an epoch index and validator count,
 * parsed from a JSON element by the companion's from method.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

/** The genesis block; carries no transactions or gas fields. */
data class GenesisBlock(
    override val timestamp: Long,
    override val height: Long,
    override val previousHash: String,
    override val hash: String,
    override val signature: String,
    override val publicKey: String,
    val epochIndex: Long,
    val validatorsCount: Int,
) : BaseBlock() {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): GenesisBlock {
            val o = JsonUtil.reqObj(e)
            // Values are passed by position in constructor order, with the six overridden
            // BaseBlock fields first and then the two genesis-only ones.
            return GenesisBlock(
                JsonUtil.long(o["timestamp"]),
                JsonUtil.long(o["height"]),
                JsonUtil.str(o["previousHash"]),
                JsonUtil.str(o["hash"]),
                JsonUtil.str(o["signature"]),
                JsonUtil.str(o["publicKey"]),
                JsonUtil.long(o["epochIndex"]),
                JsonUtil.int(o["validatorsCount"]),
            )
        }
    }
}
