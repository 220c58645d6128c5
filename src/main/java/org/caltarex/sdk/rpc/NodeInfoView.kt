/*
 * Converts a parsed JSON node info object into a flat, immutable record, reading each top-level
 * field by key through JsonUtil and unpacking the nested tip object into three of the record's
 * fields.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/** A typed view of a node info response. */
data class NodeInfoView(
    val chainId: String,
    val chainSpecDigest: String,
    val version: String,
    val apiVersion: String,
    val wireProtocolVersion: String,
    val nodeKey: String,
    val tipHeight: Long,
    val tipHash: String,
    val tipTimestamp: Long,
    val epoch: Long,
    val syncStatus: String,
    val synchronized: Boolean,
    val chainCorrupt: Boolean,
    val peers: Int,
    val finality: String,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): NodeInfoView {
            val o = JsonUtil.reqObj(e, "info")
            // Height, hash and timestamp sit under the nested tip object rather than the top
            // level, so it is fetched with the same required-object helper as the outer value.
            val tip = JsonUtil.reqObj(o["tip"], "tip")
            // Arguments are positional and must follow the constructor's parameter order; several
            // neighbours share a type, so a swap would still compile.
            return NodeInfoView(
                JsonUtil.str(o["chainId"]),
                JsonUtil.str(o["chainSpecDigest"]),
                JsonUtil.str(o["version"]),
                JsonUtil.str(o["apiVersion"]),
                JsonUtil.str(o["wireProtocolVersion"]),
                JsonUtil.str(o["nodeKey"]),
                JsonUtil.long(tip["height"]),
                JsonUtil.str(tip["hash"]),
                JsonUtil.long(tip["timestamp"]),
                JsonUtil.long(o["epoch"]),
                JsonUtil.str(o["syncStatus"]),
                JsonUtil.bool(o["synchronized"]),
                JsonUtil.bool(o["chainCorrupt"]),
                JsonUtil.int(o["peers"]),
                JsonUtil.str(o["finality"]),
            )
        }
    }
}
