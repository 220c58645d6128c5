/*
 * Maps one JSON stats object onto StatsView, reading each property from the key of the same name.
 */
package org.caltarex.sdk.rpc

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** Node-side stats snapshot. */
data class StatsView(
    val nodesCount: Int,
    val blocksCount: Long,
    val transactionsCount: Long,
    val pendingTransactions: Int,
    val blockProductionTimeMs: Long,
    val transactionsPerSecond: BigDecimal,
    val epoch: Long,
    val epochStart: Long,
    val validatorsCount: Int,
    val maxSupply: BigDecimal,
    val circulatingSupply: BigDecimal,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): StatsView {
            val o = JsonUtil.reqObj(e, "stats")
            // Named arguments bind each value to its property by name, so reordering the
            // constructor's parameters cannot silently swap two same-typed counts such as epoch
            // and epochStart.
            return StatsView(
                nodesCount             = JsonUtil.int(o["nodesCount"]),
                blocksCount            = JsonUtil.long(o["blocksCount"]),
                transactionsCount      = JsonUtil.long(o["transactionsCount"]),
                pendingTransactions    = JsonUtil.int(o["pendingTransactions"]),
                blockProductionTimeMs  = JsonUtil.long(o["blockProductionTimeMs"]),
                transactionsPerSecond  = JsonUtil.dec(o["transactionsPerSecond"]),
                epoch                  = JsonUtil.long(o["epoch"]),
                epochStart             = JsonUtil.long(o["epochStart"]),
                validatorsCount        = JsonUtil.int(o["validatorsCount"]),
                maxSupply              = JsonUtil.dec(o["maxSupply"]),
                circulatingSupply      = JsonUtil.dec(o["circulatingSupply"]),
            )
        }
    }
}
