/*
 * Builds a Receipt from a JSON object, parsing each element of its results array into a
 * ReceiptResult in array order.
 */
package org.caltarex.sdk.client

import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonElement

data class Receipt(val transactionHash: String, val results: List<ReceiptResult>) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): Receipt {
            val o = JsonUtil.reqObj(e)
            return Receipt(
                JsonUtil.str(o["transactionHash"]),
                JsonUtil.reqArr(o["results"]).map { ReceiptResult.from(it) })
        }
    }
}
