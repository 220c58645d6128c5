/*
 * Turns a parsed JSON receipt object into a record of its success flag and its results array, each
 * entry converted by ReceiptResult.from in array order.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.client.ReceiptResult

/** A typed view of a receipt response. */
data class ReceiptView(
    val successful: Boolean,
    val results: List<ReceiptResult>,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): ReceiptView {
            val r = JsonUtil.reqObj(e, "receipt")
            return ReceiptView(
                JsonUtil.bool(r["successful"]),
                JsonUtil.reqArr(r["results"]).map { ReceiptResult.from(it) },
            )
        }
    }
}
