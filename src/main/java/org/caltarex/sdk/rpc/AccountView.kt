/*
 * Holds one account's state from a JSON response: current and committed balances and nonces, a
 * pending count and a validator flag. The companion factory reads each of these from named fields
 * of a single JSON object.
 */
package org.caltarex.sdk.rpc

import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

data class AccountView(
    val address: String,
    val balance: BigDecimal,
    val committedBalance: BigDecimal,
    val nextNonce: Long,
    val committedNonce: Long,
    val pendingCount: Int,
    val isValidatorWallet: Boolean,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?) = JsonUtil.reqObj(e, "account").let {
            // Values are passed by position, so their order here must match the constructor's
            // parameter order.
            AccountView(
                JsonUtil.str(it["address"]), JsonUtil.dec(it["balance"]),
                JsonUtil.dec(it["committedBalance"]), JsonUtil.long(it["nextNonce"]),
                JsonUtil.long(it["committedNonce"]), JsonUtil.int(it["pendingCount"]),
                JsonUtil.bool(it["isValidatorWallet"]),
            )
        }
    }
}
