/*
 * Parses one JSON result object into a ReceiptResult: from, to and amount are read with str and
 * dec, while data and error go through optStr to fill the two nullable fields.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonElement

data class ReceiptResult(
    val from: String,
    val to: String,
    val amount: BigDecimal,
    val data: String?,
    val error: String?
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): ReceiptResult {
            val o = JsonUtil.reqObj(e)
            return ReceiptResult(
                JsonUtil.str(o["from"]),
                JsonUtil.str(o["to"]), JsonUtil.dec(o["amount"]),
                JsonUtil.optStr(o["data"]), JsonUtil.optStr(o["error"])
            )
        }
    }
}
