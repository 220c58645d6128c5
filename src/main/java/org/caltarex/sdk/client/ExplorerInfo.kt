/*
 * Holds network-wide counts, epoch data and supply figures, built from a JSON element by the
 * companion's from method, which reads each property by its JSON key through JsonUtil helpers.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement

/** Network statistics reported by the explorer. */
data class ExplorerInfo(
    val nodesCount: Int,
    val blocksCount: Long,
    val transactionsCount: Long,
    val blockProductionTime: Long,
    val transactionsPerSecond: BigDecimal,
    val currentEpochNumber: Long,
    val currentEpochDate: Long,
    val validatorsCount: Int,
    val maxSupply: BigDecimal,
    val circulatingSupply: BigDecimal,
) {
    companion object {
        /**
         * JvmStatic lets Java callers write ExplorerInfo.from(json) without going through
         * Companion.
         */
        @JvmStatic
        fun from(e: JsonElement?): ExplorerInfo {
            val o = JsonUtil.reqObj(e)
            // Arguments are positional, so their order must match the constructor's property
            // order; decimal figures go through dec to stay BigDecimal.
            return ExplorerInfo(
                JsonUtil.int(o["nodesCount"]),
                JsonUtil.long(o["blocksCount"]),
                JsonUtil.long(o["transactionsCount"]),
                JsonUtil.long(o["blockProductionTime"]),
                JsonUtil.dec(o["transactionsPerSecond"]),
                JsonUtil.long(o["currentEpochNumber"]),
                JsonUtil.long(o["currentEpochDate"]),
                JsonUtil.int(o["validatorsCount"]),
                JsonUtil.dec(o["maxSupply"]),
                JsonUtil.dec(o["circulatingSupply"]),
            )
        }
    }
}
