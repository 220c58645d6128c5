/*
 * Builds a typed page from a JSON object: from reads the counters, then maps each list element
 * through the caller's item function.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** Generic paginated envelope. */
data class RpcPage<T>(
    val total: Long,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val list: List<T>,
) {
    companion object {
        /** Generic paginated reader, parameterized by an element mapper. */
        @JvmStatic
        fun <T> from(e: JsonElement?, item: (JsonElement) -> T): RpcPage<T> {
            val o = JsonUtil.reqObj(e, "page")
            val total = JsonUtil.long(o["total"])
            val page  = JsonUtil.int(o["page"])
            val size  = JsonUtil.int(o["pageSize"])
            val tp    = JsonUtil.int(o["totalPages"])
            // map keeps the array order, and any exception thrown by item stops the whole read
            // with no partial page.
            val lst   = JsonUtil.reqArr(o["list"]).map(item)
            return RpcPage(total, page, size, tp, lst)
        }
    }
}
