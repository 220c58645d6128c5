/*
 * Implements the ChainApi operations on top of SDK clients: REST calls and absolute URLs use an
 * OkHttp client bounded by the configured timeout, while JSON-RPC calls and finality waits use a
 * lazily created CaltarexRpc on a separate 70-second client. Each subscription opens its own
 * websocket. Each public operation routes any throwable through Errors.map, so callers see one
 * error shape. Blocks and transactions are copied field by field into JSON by block and tx, so
 * only the listed fields reach output. close releases both SDK clients and evicts pooled
 * connections from both OkHttp clients.
 */
package org.caltarex.jz.sdk

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.api.ChainApi
import org.caltarex.jz.config.Profile
import org.caltarex.sdk.client.Helpers
import org.caltarex.sdk.client.CaltarexClient
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.client.NetworkException
import org.caltarex.sdk.rpc.BlockView
import org.caltarex.sdk.rpc.CaltarexRpc
import org.caltarex.sdk.rpc.CaltarexRpcWs
import org.caltarex.sdk.rpc.NewBlocksParams
import org.caltarex.sdk.rpc.TxView
import org.caltarex.sdk.rpc.WsEvent

/**
 * [ChainApi] backed by [CaltarexClient], [CaltarexRpc] and [CaltarexRpcWs], projecting SDK views
 * into whitelisted JSON. Every call maps SDK exceptions through [Errors]; [close] closes the
 * SDK clients.
 */
internal class SdkChainApi(
    override val profile: Profile,
    timeoutSec: Int,
) : ChainApi {
    /**
     * callTimeout bounds the whole call, from connect to reading the body, and applies to both
     * CaltarexClient and getAbsolute; in OkHttp a value of 0 means no limit.
     */
    private val http =
        OkHttpClient.Builder()
            .callTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .build()

    // Separate client for JSON-RPC with a 70s call and read timeout.
    private val rpcHttp =
        OkHttpClient.Builder()
            .callTimeout(70, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .build()
    private val client = CaltarexClient(profile.node, http)
    /**
     * Lazy, so the RPC client is built only when rpc, waitForFinality or close first touch it; a
     * profile without an rpc endpoint falls back to the node URL.
     */
    private val rpc by lazy { CaltarexRpc(profile.rpc ?: profile.node, rpcHttp) }

    override fun get(
        path: String,
        query: Map<String, Any?>,
    ): JsonElement? =
        try {
            // An empty query map is passed as null rather than as an empty map.
            client.get(path, query.takeIf { it.isNotEmpty() }, null, true)
        } catch (e: Throwable) {
            // Every throwable, including Errors and JzException, goes through Errors.map, and the
            // throwable it returns is what callers receive.
            throw Errors.map(e)
        }

    override fun post(
        path: String,
        body: JsonElement,
    ): JsonElement? =
        try {
            client.post(path, body)
        } catch (e: Throwable) {
            throw Errors.map(e)
        }

    override fun rpc(
        method: String,
        params: JsonElement?,
    ): JsonElement? =
        try {
            rpc.call(method, params)
        } catch (e: Throwable) {
            throw Errors.map(e)
        }

    override fun getAbsolute(url: String): JsonElement? =
        try {
            // Bypasses CaltarexClient and calls the shared http client directly, so the full URL
            // is used as given.
            val response =
                try {
                    http.newCall(
                        Request.Builder()
                            .url(url)
                            .header("Accept", "application/json")
                            .build(),
                    ).execute()
                } catch (e: IOException) {
                    // Only transport failures are wrapped here, adding the URL to the message; the
                    // outer catch then maps the NetworkException like any other failure.
                    throw NetworkException("Cannot reach $url: ${e.message}", e)
                }
            // use closes the response on every branch, including when parsing throws.
            response.use { r ->
                if (r.code == 404) {
                    null
                } else {
                    // A missing body becomes an empty string, so it takes the same null path as an
                    // empty body.
                    val text = r.body?.string().orEmpty()
                    if (text.isEmpty()) {
                        null
                    } else {
                        try {
                            JsonUtil.parse(text)
                        } catch (e: Exception) {
                            // The status code goes into the message because the body text is not
                            // kept.
                            throw NetworkException("$url returned non-JSON (${r.code})", e)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            throw Errors.map(e)
        }

    override fun subscribe(
        kind: String,
        params: JsonObject,
        onEvent: (JsonElement) -> Unit,
        onStatus: (String) -> Unit,
    ): AutoCloseable =
        try {
            // A profile without a ws endpoint falls back to the node URL. For example, a Closed
            // event with code 1006, no reason and willReconnect true reports "closed (1006 ),
            // reconnecting".
            val ws =
                CaltarexRpcWs.connect(profile.ws ?: profile.node) { event ->
                    when (event) {
                        is WsEvent.Open -> onStatus("connected")
                        is WsEvent.Closed ->
                            onStatus(
                                "closed (${event.code ?: "-"} ${event.reason ?: ""})" +
                                    if (event.willReconnect) ", reconnecting" else "",
                            )
                        is WsEvent.Error -> onStatus("error: ${event.error.message}")
                        is WsEvent.Resubscribed -> onStatus("resubscribed ${event.count}")
                    }
                }
            // fromHeight is parsed from the primitive's text as a Long, and includeTransactions is
            // true only when that text is exactly "true". For addressActivity, a missing or
            // non-array addresses value fails the cast and is mapped like other errors.
            val subscription =
                when (kind) {
                    "newBlocks" ->
                        ws.subscribeNewBlocks(
                            NewBlocksParams(
                                fromHeight = params["fromHeight"]?.jsonPrimitive?.content?.toLong(),
                                includeTransactions = params["includeTransactions"]?.jsonPrimitive?.content == "true",
                            ),
                        ) { onEvent(block(it)) }
                    "addressActivity" ->
                        ws.subscribeAddressActivity(
                            (params["addresses"] as JsonArray).map { it.jsonPrimitive.content },
                        ) { event ->
                            onEvent(
                                buildJsonObject {
                                    // Address events are reshaped into height, hash and the
                                    // projected transaction.
                                    put("blockHeight", event.blockHeight)
                                    put("blockHash", event.blockHash)
                                    put("transaction", tx(event.transaction))
                                },
                            )
                        }
                    else -> throw JzException(ExitCodes.UNEXPECTED, "subscribe", "unknown subscription '$kind'")
                }
            // Each step runs in its own runCatching, so a failed unsubscribe still lets the socket
            // close.
            AutoCloseable {
                runCatching { subscription.unsubscribe() }
                runCatching { ws.close() }
            }
        } catch (e: Throwable) {
            throw Errors.map(e)
        }

    override fun waitForFinality(hash: String, timeoutMs: Long): JsonElement =
        try {
            // The waited-for transaction view is projected with tx, the same as in subscription
            // events.
            tx(Helpers.waitForFinality(rpc, hash, timeoutMs))
        } catch (e: Throwable) {
            throw Errors.map(e)
        }

    override fun close() {
        runCatching { client.close() }
        // If no RPC call was made earlier, this access creates the lazy client just to close it.
        runCatching { rpc.close() }
        // Eviction runs even if either SDK close failed, because those failures are swallowed by
        // runCatching.
        http.connectionPool.evictAll()
        rpcHttp.connectionPool.evictAll()
    }

    // --- whitelisted projections ---

    private fun block(block: BlockView): JsonObject =
        buildJsonObject {
            put("type", block.type)
            put("height", block.height)
            put("hash", block.hash)
            put("previousHash", block.previousHash)
            put("timestamp", block.timestamp)
            put("producer", block.producer)
            put("epochIndex", block.epochIndex)
            put("transactionsCount", block.transactionsCount)
            // Unlike the other fields, which are written as JSON null when absent, the
            // transactions key is present only when the block carries transactions.
            block.transactions?.let { txs -> put("transactions", buildJsonArray { txs.forEach { add(tx(it)) } }) }
        }

    private fun tx(tx: TxView): JsonObject =
        buildJsonObject {
            put("hash", tx.hash)
            put("type", tx.type)
            // Status is written by its wireName rather than the enum name.
            put("status", tx.status.wireName)
            put("timestamp", tx.timestamp)
            // toPlainString avoids exponent notation, so for example 1E-8 is written as
            // 0.00000001.
            put("fee", tx.fee?.toPlainString())
            put("nonce", tx.nonce)
            put("senderAddress", tx.senderAddress)
            put("blockHash", tx.blockHash)
            put("blockHeight", tx.blockHeight)
            put("amount", tx.amount?.toPlainString())
            put("recipientAddress", tx.recipientAddress)
            put("data", tx.data)
            put("validatorKey", tx.validatorKey)
            put("op", tx.op?.name)
            put("tokenId", tx.tokenId)
            put("symbol", tx.symbol)
            put("tokenAmount", tx.tokenAmount?.toString())
            put("recipient", tx.recipient)
            put("timedOut", tx.timedOut)
            // Only the receipt's success flag is exposed, and the key is left out when there is no
            // receipt.
            tx.receipt?.let { r ->
                put(
                    "receipt",
                    buildJsonObject { put("successful", r.successful) },
                )
            }
        }
}
