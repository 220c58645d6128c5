/*
 * Builds a ValidatorInfo from a JSON element. The element must be an object, passed to reqObj
 * along with the label "validator". Its fields are then read one by one into the constructor.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.caltarex.sdk.client.JsonUtil

public data class ValidatorInfo(
    val key: String, val walletAddress: String?, val registeredAt: Long?,
    val active: Boolean?, val banned: Boolean?, val exited: Boolean?,
) {
    public companion object {
        @JvmStatic public fun from(e: JsonElement?): ValidatorInfo {
            val o: JsonObject = JsonUtil.reqObj(e, "validator")
            // Only key is read with str rather than an opt reader, matching the one property the
            // type declares non-null.
            return ValidatorInfo(
                key = JsonUtil.str(o["key"]),
                walletAddress = JsonUtil.optStr(o["walletAddress"]),
                registeredAt = JsonUtil.optLong(o["registeredAt"]),
                active = JsonUtil.optBool(o["active"]),
                banned = JsonUtil.optBool(o["banned"]),
                exited = JsonUtil.optBool(o["exited"]),
            )
        }
    }
}
