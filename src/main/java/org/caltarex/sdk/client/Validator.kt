/*
 * Builds a Validator from a parsed JSON element by reading its address and nodeKey fields.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

/** A validator's address and node key. */
data class Validator(
    val address: String,
    val nodeKey: String,
) {
    companion object {
        /**
         * JvmStatic lets Java callers write Validator.from(...) instead of going through
         * Validator.Companion.
         */
        @JvmStatic
        fun from(e: JsonElement?): Validator {
            val o = JsonUtil.reqObj(e)
            return Validator(
                address = JsonUtil.str(o["address"]),
                nodeKey = JsonUtil.str(o["nodeKey"]),
            )
        }
    }
}
