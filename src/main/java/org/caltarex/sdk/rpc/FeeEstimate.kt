/*
 * Builds a FeeEstimate from an RPC JSON element: from reads it as an object labelled "fee" and
 * converts all four fields with typed readers.
 */
package org.caltarex.sdk.rpc

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.bool
import org.caltarex.sdk.client.dec
import org.caltarex.sdk.client.reqObj
import org.caltarex.sdk.client.str

/**
 * A fee estimate as reported over RPC.
 */
data class FeeEstimate(
    val kind: String,
    val fee: BigDecimal,
    val rule: String,
    val feeMarket: Boolean,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): FeeEstimate {
            val obj = reqObj(e, "fee")
            return FeeEstimate(
                kind = obj["kind"].str(),
                fee = obj["fee"].dec(),
                rule = obj["rule"].str(),
                feeMarket = obj["feeMarket"].bool(),
            )
        }
    }
}
