package org.caltarex.jz.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.caltarex.jz.config.Profile

/**
 * Client for one chain profile.
 */
interface ChainApi : AutoCloseable {
    val profile: Profile
    fun get(path: String, query: Map<String, Any?> = emptyMap()): JsonElement?
    fun post(path: String, body: JsonElement): JsonElement?
    /** GET an absolute URL. */
    fun getAbsolute(url: String): JsonElement?
    fun rpc(method: String, params: JsonElement? = null): JsonElement?

    /** Subscribe to a stream of the given [kind]; close the result to stop it. */
    fun subscribe(
        kind: String,
        params: JsonObject,
        onEvent: (JsonElement) -> Unit,
        onStatus: (String) -> Unit,
    ): AutoCloseable

    /** Wait until the transaction [hash] is finalized or [timeoutMs] elapses. */
    fun waitForFinality(hash: String, timeoutMs: Long): JsonElement
}
