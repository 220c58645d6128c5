/*
 * Carries optional paging and sorting settings and flattens them into query parameters.
 */
package org.caltarex.sdk.client

/** Optional paging/sort params: `page, size, sortBy, sortDirection`. */
data class PageQuery @JvmOverloads constructor(
    val page: Int? = null,
    val size: Int? = null,
    val sortBy: List<String>? = null,
    val sortDirection: String? = null,
) {
    /**
     * Unset fields stay in the map as null values, and sortBy ["name","date"] becomes "name,date".
     */
    fun toQuery(): Map<String, Any?> = mapOf(
        "page" to page,
        "size" to size,
        "sortBy" to sortBy?.joinToString(","),
        "sortDirection" to sortDirection,
    )
}
