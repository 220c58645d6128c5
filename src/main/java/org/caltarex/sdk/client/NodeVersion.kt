/*
 * Holds a node's version and protocol version strings, which from reads out of a JSON object's
 * version and protocolVersion fields.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

data class NodeVersion(
    val version: String,
    val protocolVersion: String,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): NodeVersion {
            val o = reqObj(e)
            return NodeVersion(str(o["version"]), str(o["protocolVersion"]))
        }
    }
}
