/*
 * Runs a JSON-RPC 2.0 session over one OkHttp WebSocket, where blocking calls wait on a future
 * that the receive path completes when a reply with the same id arrives. A subscription is a call
 * whose reply carries the server's subscription id; that id keys the handler that later
 * notifications are routed to. When the socket drops, every waiting call fails and, unless the
 * client closed it, a reconnect is scheduled with doubling delay. After a reconnect, each
 * remembered subscription is requested again on a single scheduler thread. connect must succeed
 * before any call, and close ends the session for good.
 */
package org.caltarex.sdk.rpc

import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.caltarex.sdk.client.Errors
import org.caltarex.sdk.client.CaltarexException
import org.caltarex.sdk.client.JsonUtil
import org.caltarex.sdk.client.NetworkException
import org.caltarex.sdk.Limits
import org.caltarex.sdk.client.Transport

/**
 * JSON-RPC 2.0 over WebSocket. Thread-safe; multiplexed
 * requests by id; **subscriptions** (`caltarex_subscribe` / `caltarex_subscription`).
 * Auto-reconnect + re-subscribe on drop.
 */
class CaltarexRpcWs private constructor(
    val url: String,
    private val http: OkHttpClient,
    private val reconnect: Boolean,
    private val reconnectDelayMs: Long,
    private val timeoutMs: Long,
    private val onEvent: ((WsEvent) -> Unit)?,
    private val ownsHttp: Boolean,
) : RpcMethods(), Closeable {

    /**
     * Source of request ids; incrementAndGet makes the first id 1, and each id is unique for the
     * session.
     */
    private val ids = AtomicLong()
    /**
     * Futures of calls awaiting a reply, keyed by request id; onText removes and completes them,
     * and failPending fails them all.
     */
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonElement>>()
    /**
     * Live subscriptions keyed by the server-assigned subscription id, used to route notifications
     * and to resubscribe.
     */
    private val subs = ConcurrentHashMap<String, LiveSub>()
    /**
     * Subscriptions whose subscribe request is still in flight, keyed by request id until the
     * reply supplies the server id.
     */
    private val pendingSubs = ConcurrentHashMap<Long, LiveSub>()

    @Volatile private var socket: WebSocket? = null
    @Volatile private var closedByUser = false
    /**
     * Current reconnect delay; scheduleReconnect doubles it and onOpen resets it to
     * reconnectDelayMs.
     */
    @Volatile private var backoff = reconnectDelayMs
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "caltarex-ws").apply { isDaemon = true }
    }

    /**
     * True only between onOpen and the next drop or close.
     */
    val connected: Boolean get() = socket != null

    override fun call(method: String, params: Any?): JsonElement? = callInternal(method, params, null)

    private fun callInternal(method: String, params: Any?, sub: LiveSub?): JsonElement? {
        // Fails fast rather than queueing while there is no open socket.
        val ws = socket ?: throw NetworkException(
            if (closedByUser) "socket closed by client" else "socket not connected (reconnecting)",
        )
        val id = ids.incrementAndGet()
        val f = CompletableFuture<JsonElement>()
        pending[id] = f
        // Registered before sending so the reply cannot arrive before onText can find it.
        if (sub != null) pendingSubs[id] = sub
        val body = buildMap<String, Any> {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            if (params != null) put("params", params)
        }
        // send returns false when OkHttp does not enqueue the message, so the entries are removed
        // because no reply will come.
        if (!ws.send(JsonUtil.stringify(body))) {
            pending.remove(id); pendingSubs.remove(id)
            throw NetworkException("send failed")
        }
        try {
            return f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Removing the entries makes a late reply find no future and be skipped in onText.
            pending.remove(id); pendingSubs.remove(id)
            throw NetworkException("RPC $method timed out after $timeoutMs ms")
        } catch (e: ExecutionException) {
            // Unwraps the cause so server errors from Errors.fromRpc reach the caller as
            // themselves.
            throw (e.cause as? CaltarexException) ?: NetworkException(e.cause?.message ?: "call failed", e.cause)
        }
    }

    // ---- subscriptions ----

    /** `newBlocks` — one [BlockView] per block. */
    fun subscribeNewBlocks(params: NewBlocksParams, handler: (BlockView) -> Unit): Subscription =
        subscribe("newBlocks", params.toMap()) { handler(BlockView.from(it)) }

    /** `addressActivity` — decoded txs touching the addresses. */
    fun subscribeAddressActivity(addresses: List<String>, handler: (AddressActivityEvent) -> Unit): Subscription {
        // The size bounds come from Limits.WATCHED_ADDRESSES.
        require(addresses.size in 1..Limits.WATCHED_ADDRESSES) { "1–1000 addresses" }
        // Addresses are sent in lower case, so the server always receives one casing.
        val lower = addresses.map { it.lowercase() }
        return subscribe("addressActivity", mapOf("addresses" to lower)) {
            val o = JsonUtil.reqObj(it, "notification")
            handler(AddressActivityEvent(JsonUtil.long(o["blockHeight"]), JsonUtil.str(o["blockHash"]), TxView.from(o["transaction"])))
        }
    }

    /** Tear down: drop all subscriptions, close socket; no reconnect. */
    override fun close() {
        // Set first so the drop that follows is reported with willReconnect false and no reconnect
        // is scheduled.
        closedByUser = true
        subs.clear()
        socket?.close(1000, "client closed")
        socket = null
        failPending(NetworkException("socket closed by client"))
        scheduler.shutdownNow()
        // Only a client built by connect is shut down; a shared one passed in is left running.
        if (ownsHttp) { http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll() }
    }

    private fun subscribe(kind: String, params: Any, handler: (JsonElement) -> Unit): Subscription {
        if (subs.size >= Limits.SUBSCRIPTIONS_PER_SESSION) throw IllegalStateException("at most 16 subscriptions per session")
        // id stays empty until onText stores the id from the subscribe reply, which happens before
        // callInternal returns.
        val live = LiveSub(id = "", kind = kind, params = params, handler = handler)
        callInternal("caltarex_subscribe", mapOf("kind" to kind, "params" to params), live)
        return Subscription(live, this)
    }

    internal fun unsubscribe(live: LiveSub): Boolean {
        // Removed locally first, so notifications stop routing to the handler even if the server
        // call fails.
        subs.remove(live.id)
        // With no socket, there is nothing to cancel on the server.
        if (!connected) return true
        return try {
            JsonUtil.bool(call("caltarex_unsubscribe", mapOf("subscription" to live.id)))
        } catch (_: CaltarexException) { false }
    }

    // ---- connection lifecycle ----

    private fun open(): CompletableFuture<Unit> {
        val ready = CompletableFuture<Unit>()
        http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                backoff = reconnectDelayMs
                onEvent?.invoke(WsEvent.Open)
                ready.complete(Unit)
                // Runs on the scheduler because resubscribe blocks on replies, which are delivered
                // by OkHttp's reader thread, the same thread that calls onOpen.
                scheduler.execute { resubscribe() }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onText(text)
            // Answers the server's close frame so the close completes and onClosed runs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, code, reason, null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onEvent?.invoke(WsEvent.Error(t))
                // Only the first connect attempt is waiting on ready; a later failure is handled
                // by dropped alone.
                if (!ready.isDone) ready.completeExceptionally(
                    NetworkException("WebSocket connect to $url failed: ${t.message}", t),
                )
                dropped(webSocket, null, t.message, t)
            }
        })
        return ready
    }

    private fun dropped(ws: WebSocket, code: Int?, reason: String?, t: Throwable?) {
        // Ignores callbacks from an old socket once a newer one is open; a null socket still lets
        // the event through.
        if (socket !== ws && socket != null) return
        socket = null
        val willReconnect = reconnect && !closedByUser
        onEvent?.invoke(WsEvent.Closed(code, reason, willReconnect))
        // Reports the close code, else the failure message, else a question mark.
        failPending(NetworkException("socket closed (${code ?: t?.message ?: "?"})"))
        if (willReconnect) scheduleReconnect()
    }

    private fun scheduleReconnect() {
        val delay = backoff
        // With reconnectDelayMs 1000, the delays are 1000, 2000, 4000 and so on, capped at 30000
        // ms.
        backoff = (backoff * 2).coerceAtMost(30_000)
        if (scheduler.isShutdown) return
        // The check inside the task skips a reconnect if the client closed or a connection came
        // back meanwhile, and exceptionally swallows a failed attempt because onFailure already
        // schedules the next one.
        scheduler.schedule({ if (!closedByUser && !connected) open().exceptionally {} }, delay, TimeUnit.MILLISECONDS)
    }

    private fun resubscribe() {
        val old = subs.values.toList()
        if (old.isEmpty()) return
        // Cleared because the server hands out new ids, and each successful reply adds the
        // subscription back under its new key.
        subs.clear()
        var n = 0
        for (s in old) try {
            callInternal("caltarex_subscribe", mapOf("kind" to s.kind, "params" to s.params), s); n++
        } catch (e: Exception) { onEvent?.invoke(WsEvent.Error(e)) }
        // Subscriptions that failed are not retried, and their handlers receive nothing further.
        if (n > 0) onEvent?.invoke(WsEvent.Resubscribed(n))
    }

    private fun onText(text: String) {
        val msg = try { JsonUtil.parse(text) } catch (_: Exception) { return }
        // A batch array is handled item by item, the same way as a single object.
        val items = if (msg is JsonArray) msg.toList() else listOf(msg)
        for (m in items) {
            val o = m as? JsonObject ?: continue
            if (JsonUtil.optStr(o["method"]) == "caltarex_subscription") {
                val p = o["params"] as? JsonObject ?: continue
                // Notifications for unknown or already removed subscription ids are dropped.
                val sub = JsonUtil.optStr(p["subscription"])?.let { subs[it] } ?: continue
                // A handler exception is reported as an event so the next messages are still read.
                if ("result" in p) try { sub.handler(p.getValue("result")) } catch (e: Exception) { onEvent?.invoke(WsEvent.Error(e)) }
            } else {
                val id = JsonUtil.optLong(o["id"]) ?: continue
                val f = pending.remove(id) ?: continue
                val sub = pendingSubs.remove(id)
                val err = o["error"] as? JsonObject
                // Done before completing the future, so the subscription is routed as soon as the
                // caller's subscribe returns.
                if (err == null && sub != null) { sub.id = JsonUtil.str(o["result"]); subs[sub.id] = sub }
                if (err != null) f.completeExceptionally(Errors.fromRpc(err, Transport.WS))
                else f.complete(o["result"])
            }
        }
    }

    private fun failPending(err: CaltarexException) {
        for ((_, f) in pending) f.completeExceptionally(err)
        // Clearing afterwards means any reply that arrives later is skipped.
        pending.clear(); pendingSubs.clear()
    }

    internal class LiveSub(
        @Volatile var id: String,
        val kind: String,
        val params: Any,
        val handler: (JsonElement) -> Unit,
    )

    companion object {
        /**
         * Open a JSON-RPC-over-WebSocket session to [url]. Pass [httpClient] to
         * share a client (it must have a 0 / disabled read timeout for the open
         * socket); otherwise a default one is created.
         */
        @JvmStatic
        @JvmOverloads
        fun connect(
            url: String,
            httpClient: OkHttpClient? = null,
            reconnect: Boolean = true,
            reconnectDelayMs: Long = 1_000,
            timeoutMs: Long = 65_000,
            connectTimeoutMs: Long = 10_000,
            onEvent: ((WsEvent) -> Unit)? = null,
        ): CaltarexRpcWs {
            val http = httpClient
                ?: OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(20, TimeUnit.SECONDS).build()
            val ws = CaltarexRpcWs(normalizeWsUrl(url), http, reconnect, reconnectDelayMs, timeoutMs, onEvent, ownsHttp = httpClient == null)
            try {
                ws.open().get(connectTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // close releases the scheduler, and the client too if it was created here.
                ws.close(); throw NetworkException("WebSocket connect to ${ws.url} timed out")
            } catch (e: ExecutionException) {
                ws.close(); throw (e.cause as? CaltarexException) ?: NetworkException(e.cause?.message ?: "connect failed", e.cause)
            }
            return ws
        }

        @JvmStatic
        fun normalizeWsUrl(url: String): String {
            // Callers commonly pass the HTTP rpcUrl (ending in /api/v1 or /rpc);
            // strip those, then force the /rpc/ws endpoint (no double-append).
            var u = url.trim().trimEnd('/')
                .replaceFirst(Regex("^http:"), "ws:")
                .replaceFirst(Regex("^https:"), "wss:")
                .removeSuffix("/api/v1")
                .removeSuffix("/rpc")
            // A URL that already ends in /rpc/ws is returned unchanged.
            if (!u.endsWith("/rpc/ws")) u += "/rpc/ws"
            return u
        }
    }
}
