package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/**
 * A method description parsed from JSON.
 *
 * @property name The method name.
 * @property params Names of the expected parameters.
 * @property description Free-text description of the method.
 */
data class RpcMethodSpec(
    val name: String,
    val params: List<String>,
    val description: String,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): RpcMethodSpec {
            val obj = JsonUtil.reqObj(e)
            return RpcMethodSpec(
                name = JsonUtil.str(obj["name"]),
                params = JsonUtil.reqArr(obj["params"]).map { JsonUtil.str(it) },
                description = JsonUtil.str(obj["description"]),
            )
        }
    }
}
