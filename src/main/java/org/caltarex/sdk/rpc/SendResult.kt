/*
 * Reads a send reply from a JSON object, keeping only its hash.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** Minimal `send()` response; the status defaults to PENDING. */
data class SendResult(val hash: String, val status: String = "PENDING") {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): SendResult {
            val o = JsonUtil.reqObj(e, "send")
            // Only hash is read, so status always takes the PENDING default.
            return SendResult(JsonUtil.str(o["hash"]))
        }
    }
}
