/*
 * Pairs a page of transactions with a separate list of pending transactions, both parsed from the
 * same JSON element.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** A page of transactions for an address plus its pending ones. */
data class AddressTransactions(val page: RpcPage<TxView>, val pending: List<TxView>) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): AddressTransactions {
            val page = RpcPage.from(e, TxView::from)
            // A missing or non-array pending field yields an empty list.
            val pending = (JsonUtil.reqObj(e)["pending"] as? JsonArray)
                ?.map { TxView.from(it) } ?: emptyList()
            return AddressTransactions(page, pending)
        }
    }
}
