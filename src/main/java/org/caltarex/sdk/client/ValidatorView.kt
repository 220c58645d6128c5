package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

/**
 * A registered validator with its public key and timestamp. Distinct from the
 * minimal [Validator].
 */
data class ValidatorView(
    val address: String,
    val publicKey: String,
    val timestamp: Long,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): ValidatorView {
            val o = JsonUtil.reqObj(e)
            return ValidatorView(
                address = JsonUtil.str(o["address"]),
                publicKey = JsonUtil.str(o["publicKey"]),
                timestamp = JsonUtil.long(o["timestamp"]),
            )
        }
    }
}
