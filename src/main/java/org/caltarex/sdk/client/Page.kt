/*
 * Builds a typed page from a loosely shaped JSON object, mapping each list element through the
 * caller's item function and filling missing numbers with defaults.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Page response `{ list, total, page, pageSize, totalPages }`. */
data class Page<T>(
    val total: Long,
    val list: List<T>,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
) {
    companion object {
        @JvmStatic
        fun <T> from(e: JsonElement?, item: (JsonElement) -> T): Page<T> {
            // Any non-object input, including null, gives an empty page with every count zero.
            val o = e as? JsonObject ?: return Page(0, emptyList(), 0, 0, 0)
            val list = (o["list"] as? JsonArray)?.map(item) ?: emptyList()
            // When a number is absent, total and pageSize fall back to the list size, so a bare
            // three-item list gives total 3, pageSize 3, page 0, totalPages 0.
            return Page(
                total = o["total"].optLong() ?: list.size.toLong(),
                list = list,
                page = o["page"].optInt() ?: 0,
                pageSize = o["pageSize"].optInt() ?: list.size,
                totalPages = o["totalPages"].optInt() ?: 0,
            )
        }
    }
}
