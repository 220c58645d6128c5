/*
 * Wraps a node's REST API in blocking calls: each request builds a URL under the normalized base,
 * goes through one OkHttp client, and has its response envelope unwrapped before a typed parser
 * builds model objects. The nested facades hold a reference to this client and route their reads
 * through getOrNotFound, so a 404 becomes null or a fallback value instead of an exception. The
 * only mutable state, lastEnvelope, is volatile and shared by all threads using the instance.
 * close releases the HTTP resources only when the constructor built the OkHttp client itself.
 */
package org.caltarex.sdk.client

import java.io.Closeable
import java.io.IOException
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.caltarex.sdk.tx.ExitValidatorFields
import org.caltarex.sdk.tx.RegisterValidatorFields
import org.caltarex.sdk.tx.SignedTx
import org.caltarex.sdk.tx.TokenFields
import org.caltarex.sdk.tx.TransferFields

/**
 * Content type for every POST body; it is internal, so other code in the module can reuse it.
 */
internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/**
 * Synchronous Caltarex client.
 * Synchronous calls: it returns typed values, not jobs.
 *
 *  - Responses in the envelope { timestamp, version, payload } are unwrapped to `payload`.
 *  - If the server returns 429, we wait `retryAfterMs` and retry ONCE.
 */
class CaltarexClient @JvmOverloads constructor(
    baseUrl: String,
    httpClient: OkHttpClient? = null,
    private val headers: Map<String, String> = emptyMap(),
    private val retryOnRateLimit: Boolean = true,
) : Closeable {

    /** Envelope metadata ({timestamp, version}) of the LAST response (observability). */
    @Volatile
    var lastEnvelope: Envelope? = null
        // Only request writes this field. Under concurrent use it holds the envelope of whichever
        // enveloped success finished last, which may belong to another thread's call.
        private set

    // Always ends in "/api/v1/", so every relative path is appended directly.
    val baseUrl: String
    private val http: OkHttpClient
    // True only when no client was passed in; close relies on it to leave a shared client alone.
    private val ownsHttp = httpClient == null

    init {
        // Trims whitespace and every trailing slash first, so the suffix check works and the
        // appended "/" never doubles.
        val trimmed = baseUrl.trim().trimEnd('/')
        this.baseUrl = "${if (trimmed.endsWith("/api/v1")) trimmed else "$trimmed/api/v1"}/"
        // The 15-second call timeout covers the whole call; a supplied client keeps its own
        // timeouts.
        this.http = httpClient ?: OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    override fun close() {
        // A caller-supplied client may be shared, so its dispatcher and pool are left untouched.
        if (!ownsHttp) return
        // Stops the dispatcher's thread pool, then evicts pooled connections.
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    // ─── Typed namespaces ─────────────────────────────
    val transfers = TxApi(this, "transactions/transfers", TransferTx::from)
    val validatorTxs = TxApi(this, "transactions/validators", RegisterValidatorTx::from)
    val exitValidatorTxs = TxApi(this, "transactions/exit-validators", ExitValidatorTx::from)
    val tokenTxs = TxApi(this, "transactions/tokens", TokenTx::from)
    val rewards = TxApi(this, "transactions/rewards", RewardTx::from)
    // Groups a main-chain and a genesis BlockApi, each with its own path and parser.
    val blocks = BlocksApi(this)
    val validators = ValidatorsApi(this)
    val tokens = TokensApi(this)

    // ─── HTTP core (payload-unwrap + envelope + 429) ────────

    /** GET returning the value of `payload`. [notFound] = value if 404 and [notFoundEnabled]. */
    @JvmOverloads
    fun get(path: String, query: Map<String, Any?>? = null, notFound: JsonElement? = null, notFoundEnabled: Boolean = false): JsonElement? =
        request("GET", path + qs(query), body = null, notFoundEnabled = notFoundEnabled, notFound = notFound)

    /** GET that returns [notFound] on a 404. */
    fun getOrNotFound(path: String, query: Map<String, Any?>?, notFound: JsonElement?): JsonElement? =
        request("GET", path + qs(query), body = null, notFoundEnabled = true, notFound = notFound)

    /** POST JSON and return `payload` (writes). */
    fun post(path: String, body: Any?): JsonElement? =
        request("POST", path, body = JsonUtil.stringify(body), notFoundEnabled = false, notFound = null)

    private fun request(
        method: String,
        path: String,
        body: String?,
        notFoundEnabled: Boolean,
        notFound: JsonElement?,
        attempt: Int = 0,
    ): JsonElement? {
        // Leading slashes are stripped, so "/info" and "info" both resolve to baseUrl + "info".
        // Caller headers are applied after Accept, so they can replace it.
        val req = Request.Builder()
            .url(baseUrl + path.trimStart('/'))
            .header("Accept", "application/json")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .method(method, body?.toRequestBody(JSON_MEDIA))
            .build()

        val response = try {
            // execute blocks the calling thread for the whole exchange.
            http.newCall(req).execute()
        } catch (e: IOException) {
            // Only transport failures such as refused connections or timeouts land here; HTTP
            // error codes arrive as a normal response.
            throw NetworkException("Cannot reach the node at $baseUrl: ${e.message}", e)
        }

        // use closes the response on every exit, including the early 404 return and the thrown
        // errors.
        response.use { res ->
            if (res.code == 404 && notFoundEnabled) return notFound
            // A missing body and an empty body both become "", which then yields a null result.
            val raw = res.body?.string().orEmpty()
            val json: JsonElement? = if (raw.isEmpty()) {
                null
            } else {
                try {
                    JsonUtil.parse(raw)
                } catch (e: Exception) {
                    // An unparseable body is fatal on a 2xx. On an error status it is dropped, so
                    // the status-based error below is still raised.
                    if (res.isSuccessful) throw NetworkException("Node returned non-JSON (${res.code})", e)
                    null
                }
            }

            if (!res.isSuccessful) {
                // The status, parsed body and raw Retry-After header go to Errors.fromRest; only a
                // RateLimitedException is retried.
                val err = Errors.fromRest(res.code, json, res.header("Retry-After"))
                // 429: respect backoff and retry ONCE.
                if (err is RateLimitedException && retryOnRateLimit && attempt == 0) {
                    Thread.sleep(err.retryAfterMs)
                    // The retry runs with attempt 1, so a second 429 is thrown. Example: 429, then
                    // a sleep, then 429 again ends in a RateLimitedException.
                    return request(method, path, body, notFoundEnabled, notFound, attempt + 1)
                }
                throw err
            }

            // Unwrap {timestamp, version, payload}. If the node does NOT serve
            // uniform envelope, pass raw response.
            if (json is JsonObject && json.containsKey("payload")) {
                // A missing timestamp is stored as 0 and a missing version as "".
                lastEnvelope = Envelope(
                    JsonUtil.optLong(json["timestamp"]) ?: 0L,
                    JsonUtil.optStr(json["version"]) ?: "",
                )
                // The payload element is returned as is, so a JSON null payload reaches callers as
                // JsonNull, not Kotlin null.
                return json["payload"]
            }
            // Bodies without a payload key pass through whole, and lastEnvelope keeps its earlier
            // value.
            return json
        }
    }

    // ─── Generals / explorer ─────────────────────────────

    fun info(): NodeInfo = NodeInfo.from(get("info"))
    // These calls use plain get, so a 404 raises the mapped error instead of returning a fallback.
    fun version(): NodeVersion = NodeVersion.from(get("info/version"))
    fun uptime(): Long = JsonUtil.long(get("info/uptime"))
    fun explorerInfo(): ExplorerInfo = ExplorerInfo.from(get("explorer/info"))

    // ─── Wallets ─────────────────────────────────

    /**
     * Balance of a wallet (BigDecimal), parsed with [JsonUtil.dec]. If the node returns 404
     * this method returns ZERO. `GET /wallets/:address` → payload.
     */
    fun balance(address: String): BigDecimal =
        JsonUtil.dec(getOrNotFound("wallets/$address", null, JsonPrimitive(0)))

    /**
     * Expected next nonce of the address (Long).
     * If the node returns 404 it returns 0.
     * `GET /wallets/:address/nonce` → payload.
     */
    fun nonce(address: String): Long =
        JsonUtil.long(getOrNotFound("wallets/$address/nonce", null, JsonPrimitive(0)))

    /**
     * Pings the node to validate an address. Returns true/false; network errors
     * propagate (NetworkException). Sends the body
     * `{"address": "..." }`. `POST /wallets/validateAddress`.
     */
    fun validateAddress(address: String): Boolean {
        try {
            // Any accepted response counts as valid; the payload is never inspected.
            post("wallets/validateAddress", mapOf("address" to address))
            return true
        } catch (err: NetworkException) {
            // Listed first so that a transport failure is rethrown rather than reported as an
            // invalid address.
            throw err
        } catch (err: CaltarexException) {
            // Whatever other REST error the node returns, the result is false.
            return false
        }
    }

    // ─── Submission / receipts ───────────────

    /** Submits ANY SignedTx → POST to its restPath, returns the typed response. */
    fun submit(tx: SignedTx): BaseTx {
        val v = post(tx.restPath, tx.toRestBody())
        // The when has no else branch, so each fields type needs its own parser branch here.
        return when (tx.fields) {
            is TransferFields -> TransferTx.from(v)
            is TokenFields -> TokenTx.from(v)
            is RegisterValidatorFields -> RegisterValidatorTx.from(v)
            is ExitValidatorFields -> ExitValidatorTx.from(v)
        }
    }

    /** REST receipt (introspection). Returns null if 404. */
    fun receipt(hash: String): Receipt? =
        getOrNotFound("transactions/$hash/receipt", null, null)?.let { Receipt.from(it) }

    private fun qs(params: Map<String, Any?>?): String {
        if (params == null) return ""
        val parts = buildList {
            for ((k, v) in params) {
                // Null and empty-string values are skipped. Example: {page=2, q="", x=null} gives
                // "?page=2".
                if (v == null || v == "") continue
                // Keys and values are form-encoded, so a space becomes "+".
                add(URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8"))
            }
        }
        // Returns "" when nothing is left, so the URL never ends in a bare "?".
        return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
    }

    // ─── Transactions ─────────────────────────────────

    /** Facade for one tx type: list/get return the typed value T. */
    class TxApi<T : BaseTx> internal constructor(
        private val c: CaltarexClient,
        private val path: String,
        private val map: (JsonElement) -> T,
    ) {
        @JvmOverloads
        fun list(q: TxListQuery = TxListQuery()): Page<T> = Page.from(c.getOrNotFound(path, q.toQuery(), null), map)
        /**
         * The operator form allows client.transfers[hash]; it returns null on a 404.
         */
        operator fun get(hash: String): T? = c.getOrNotFound("$path/$hash", null, null)?.let { map(it) }
    }

    class BlocksApi internal constructor(c: CaltarexClient) {
        val main = BlockApi(c, "blocks/main", MainBlock::from)
        val genesis = BlockApi(c, "blocks/genesis", GenesisBlock::from)
    }

    class BlockApi<T : BaseBlock> internal constructor(
        private val c: CaltarexClient,
        private val path: String,
        private val map: (JsonElement) -> T,
    ) {
        @JvmOverloads
        fun list(q: PageQuery = PageQuery()): Page<T> = Page.from(c.getOrNotFound(path, q.toQuery(), null), map)
        /**
         * get, previous and next all return null on a 404, which includes a chain end that the
         * node reports as missing.
         */
        fun get(hash: String): T? = c.getOrNotFound("$path/$hash", null, null)?.let { map(it) }
        fun previous(hash: String): T? = c.getOrNotFound("$path/$hash/previous", null, null)?.let { map(it) }
        fun next(hash: String): T? = c.getOrNotFound("$path/$hash/next", null, null)?.let { map(it) }
    }

    class ValidatorsApi internal constructor(private val c: CaltarexClient) {
        @JvmOverloads
        fun list(q: PageQuery = PageQuery()): Page<Validator> = Page.from(c.getOrNotFound("validators", q.toQuery(), null), Validator::from)

        @JvmOverloads
        fun active(q: PageQuery = PageQuery()): Page<Validator> = Page.from(c.getOrNotFound("validators/active", q.toQuery(), null), Validator::from)

        /** Explorer view of the validators. */
        @JvmOverloads
        fun view(q: PageQuery = PageQuery()): Page<ValidatorView> = Page.from(c.getOrNotFound("validators/view", q.toQuery(), null), ValidatorView::from)
    }

    class TokensApi internal constructor(private val c: CaltarexClient) {
        @JvmOverloads
        fun list(q: PageQuery = PageQuery()): Page<Token> = Page.from(c.getOrNotFound("tokens", q.toQuery(), null), Token::from)

        /**
         * Like the other single-item lookups, this returns null on a 404 instead of throwing.
         */
        fun get(tokenId: String): Token? = c.getOrNotFound("tokens/$tokenId", null, null)?.let { Token.from(it) }

        @JvmOverloads
        fun holders(tokenId: String, q: PageQuery = PageQuery()): Page<TokenBalance> =
            Page.from(c.getOrNotFound("tokens/$tokenId/holders", q.toQuery(), null), TokenBalance::from)

        @JvmOverloads
        fun balancesOf(address: String, q: PageQuery = PageQuery()): Page<TokenBalance> =
            Page.from(c.getOrNotFound("tokens/balances/$address", q.toQuery(), null), TokenBalance::from)
    }
}
