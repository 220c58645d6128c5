/*
 * Parses a JSON object describing a network node into an immutable value. The from factory reads
 * nodeKey, host and port unconditionally and, for every other field, substitutes the constructor's
 * default when the key is absent.
 */
package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.Caltarex

data class NodeInfo(
    val nodeKey: String,
    val host: String,
    val port: Int,
    val networkId: String = Caltarex.NETWORK_ID,
    val genesisHash: String = "",
    val chainSpecDigest: String = "",
    val version: String = "",
    val apiVersion: String = "",
    val protocolVersion: String = "",
    val syncStatus: String = "",
    val faucet: Boolean = false,
) {
    companion object {
        /**
         * Exposes from as a static method so Java callers can write NodeInfo.from(json).
         */
        @JvmStatic
        fun from(e: JsonElement?): NodeInfo {
            val o = JsonUtil.reqObj(e)
            // For input {"nodeKey":"a","host":"h","port":1} the result keeps networkId as
            // Caltarex.NETWORK_ID, faucet false and the other strings empty.
            return NodeInfo(
                nodeKey = JsonUtil.str(o["nodeKey"], "nodeKey"),
                host = JsonUtil.str(o["host"]),
                port = JsonUtil.int(o["port"]),
                networkId = o["networkId"]?.let { JsonUtil.str(it) } ?: Caltarex.NETWORK_ID,
                genesisHash = o["genesisHash"]?.let { JsonUtil.str(it) } ?: "",
                chainSpecDigest = o["chainSpecDigest"]?.let { JsonUtil.str(it) } ?: "",
                version = o["version"]?.let { JsonUtil.str(it) } ?: "",
                apiVersion = o["apiVersion"]?.let { JsonUtil.str(it) } ?: "",
                protocolVersion = o["protocolVersion"]?.let { JsonUtil.str(it) } ?: "",
                syncStatus = o["syncStatus"]?.let { JsonUtil.str(it) } ?: "",
                faucet = o["faucet"]?.let { JsonUtil.bool(it) } ?: false,
            )
        }
    }
}
