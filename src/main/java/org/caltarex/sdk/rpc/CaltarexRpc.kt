/*
 * Sends JSON-RPC 2.0 requests to a node by HTTP POST, either one call or a batch. Both call and
 * batch build payload maps with ids from one shared counter, pass them to post, and turn error
 * objects into exceptions through Errors.fromRpc. post serializes the payload, parses the reply
 * and retries once after a 429. The constructor sets the endpoint with normalizeRpcUrl, and close
 * releases the HTTP client only when this instance built it.
 */
package org.caltarex.sdk.rpc

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.caltarex.sdk.client.Errors
import org.caltarex.sdk.client.JSON_MEDIA
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.client.NetworkException
import org.caltarex.sdk.client.RateLimitedException
import org.caltarex.sdk.client.RpcException
import org.caltarex.sdk.client.Transport

/**
 * JSON-RPC client for a Caltarex node. Extends [RpcMethods] with raw [call] and [batch].
 */
class CaltarexRpc @JvmOverloads constructor(
    url: String,
    httpClient: OkHttpClient? = null,
    private val headers: Map<String, String> = emptyMap(),
    private val retryOnRateLimit: Boolean = true,
) : RpcMethods(), Closeable {
    /** The normalized JSON-RPC endpoint URL. */
    val url: String = normalizeRpcUrl(url)

    /**
     * The default client allows 65 seconds for the whole call and for each read.
     */
    private val http: OkHttpClient = httpClient ?: OkHttpClient.Builder()
        .callTimeout(65, TimeUnit.SECONDS)
        .readTimeout(65, TimeUnit.SECONDS)
        .build()

    /**
     * Shared by call and batch so that ids stay unique within this client; incrementAndGet makes
     * the first id 1.
     */
    private val ids = AtomicLong()
    /**
     * A client passed in by the caller is left untouched by close.
     */
    private val ownsHttp = httpClient == null

    override fun close() {
        if (!ownsHttp) return
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    /** Raw JSON-RPC call by method name. */
    override fun call(method: String, params: Any?): JsonElement? {
        val id = ids.incrementAndGet()
        val payload = buildMap<String, Any> {
            put("jsonrpc", "2.0"); put("id", id); put("method", method); if (params != null) put("params", params)
        }
        val res = post(payload, 0)
        // A null from post, from a 204 or an empty body, also ends here and throws.
        val obj = res as? JsonObject ?: throw NetworkException("malformed JSON-RPC response")
        (obj["error"] as? JsonObject)?.let { throw Errors.fromRpc(it) }
        // A JSON null result is returned as Kotlin null, the same as an absent result.
        return obj["result"]?.takeIf { it !is JsonNull }
    }

    /** Send a batch of calls in one HTTP POST; results come back in request order. */
    fun batch(requests: List<BatchRequest>): List<BatchResult> {
        if (requests.isEmpty()) return emptyList()
        // Ids are drawn up front so results can be matched back to request order.
        val reqIds = requests.map { ids.incrementAndGet() }
        val payload = requests.mapIndexed { i, r ->
            buildMap<String, Any?> { put("jsonrpc", "2.0"); put("id", reqIds[i]); put("method", r.method); r.params?.let { put("params", it) } }
        }
        val res = post(payload, 0)
        // A single object instead of an array means the whole batch was rejected: its error is
        // thrown if present, otherwise it counts as malformed.
        if (res is JsonObject) {
            (res["error"] as? JsonObject)?.let { throw Errors.fromRpc(it) }
            throw NetworkException("malformed JSON-RPC batch response")
        }
        // Non-object items and those lacking an id key are dropped, and a later duplicate id
        // replaces an earlier one. A non-array reply yields an empty map.
        val byId = (res as? JsonArray)?.mapNotNull { it as? JsonObject }?.associateBy { JsonUtil.optLong(it["id"]) } ?: emptyMap()
        // An id absent from the reply becomes a -32603 error result instead of failing the whole
        // batch.
        return reqIds.map { id ->
            val item = byId[id] ?: return@map BatchResult(null, RpcException(-32603, "missing batch response"))
            (item["error"] as? JsonObject)?.let { BatchResult(null, Errors.fromRpc(it)) } ?: BatchResult(item["result"], null)
        }
    }

    private fun post(payload: Any, attempt: Int): JsonElement? {
        val req = Request.Builder().url(url)
            .post(JsonUtil.stringify(payload).toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        val response = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw NetworkException("Cannot reach the node at $url: ${e.message}", e)
        }
        // use closes the response on every path, including the retry branch.
        response.use { r ->
            val text = r.body?.string() ?: ""
            if (r.code == 204 || text.isEmpty()) return null
            val json = try { JsonUtil.parse(text) } catch (e: Exception) {
                throw NetworkException("Node returned non-JSON (${r.code})", e)
            }
            // Statuses other than 429, error codes included, return the parsed body unchanged.
            if (r.code != 429) return json
            // Retry-After is read as whole seconds, so "3" gives 3000 ms; a missing or non-numeric
            // header falls back to 1000 ms.
            val e429 = RateLimitedException(
                "Rate limit exceeded",
                (r.header("Retry-After")?.toLongOrNull() ?: 1L) * 1000,
                Transport.RPC,
            )
            // Only attempt 0 retries, so a second 429 is thrown. The sleep blocks the calling
            // thread.
            if (retryOnRateLimit && attempt == 0) { Thread.sleep(e429.retryAfterMs); return post(payload, 1) }
            throw e429
        }
    }

    companion object {
        /**
         * Normalize a node URL to its JSON-RPC endpoint: drop a trailing slash and an `/api/v1`
         * suffix, append `/rpc`. Accepts a RPC or REST URL.
         */
        @JvmStatic
        fun normalizeRpcUrl(url: String): String {
            // For "host/api/v1/", trimming gives "host/api/v1", suffix removal gives "host", and
            // the result is "host/rpc". An input already ending in "/rpc/" is kept as "host/rpc".
            val base = url.trim().trimEnd('/').removeSuffix("/api/v1")
            return if (base.endsWith("/rpc")) base else "$base/rpc"
        }
    }
}
