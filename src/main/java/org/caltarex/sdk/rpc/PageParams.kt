package org.caltarex.sdk.rpc

data class PageParams @JvmOverloads constructor(
    val page: Int? = null,
    val size: Int? = null,
) {
    internal fun params(extra: Map<String, Any> = emptyMap()): Map<String, Any> =
        buildMap {
            putAll(extra)
            page?.let { put("page", it) }
            // Qualified: a bare `size` here would be the builder map's size.
            this@PageParams.size?.let { put("size", it) }
        }
}
