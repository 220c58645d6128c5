/*
 * Holds optional filters and paging for a transaction listing, and toQuery turns them into a map
 * of query parameters.
 */
package org.caltarex.sdk.client

/** Query for listing transactions. */
data class TxListQuery @JvmOverloads constructor(
    val address: String? = null,
    val unconfirmed: Boolean = false,
    val nodeKey: String? = null,
    val tokenId: String? = null,
    val page: Int? = null,
    val size: Int? = null,
    val sortBy: List<String>? = null,
    val sortDirection: String? = null,
) {
    /**
     * All eight keys are always present, and unset fields map to null. sortBy ["time","fee"]
     * becomes "time,fee", and an unconfirmed value of false maps to null.
     */
    fun toQuery(): Map<String, Any?> = mapOf(
        "page" to page,
        "size" to size,
        "sortBy" to sortBy?.joinToString(","),
        "sortDirection" to sortDirection,
        "address" to address,
        "unconfirmed" to (if (unconfirmed) true else null),
        "nodeKey" to nodeKey,
        "tokenId" to tokenId,
    )
}
