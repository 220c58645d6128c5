/*
 * STAND-IN, not the real Caltarex node (which cannot be had here): a small working node for
 * jz to talk to, over the chain of Chain.kt. One port serves REST at /api/v1, JSON-RPC at
 * /rpc, JSON-RPC over WebSocket at /rpc/ws and /actuator/health, through okhttp's
 * MockWebServer. Only the calls jz and the SDK (org.caltarex.sdk) make.
 *
 *   stubs/node.sh [--port 7019] [--network caltarex] [--slot-ms 1000] [--fund 0xADDR=1000]… [--bundle DIR]
 */
package org.caltarex.stub

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.caltarex.sdk.Amounts
import org.caltarex.sdk.TxType
import org.caltarex.sdk.crypto.Address

/** A JSON-RPC error `{code, message}`. */
class RpcError(val code: Int, message: String) : Exception(message)

class StubNode(val chain: Chain) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }
    private val subIds = AtomicLong()
    private val subs = ArrayList<Sub>()

    private class Sub(val id: String, val ws: WebSocket, val kind: String, val params: JsonObject)

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StubNode {
        chain.onBlock = ::publish
        server.start(InetAddress.getByName("127.0.0.1"), port)
        chain.start()
        return this
    }

    fun stop() {
        chain.stop()
        server.shutdown()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return try {
            synchronized(chain) {
                when {
                    path == "/rpc/ws" -> MockResponse().withWebSocketUpgrade(socket())
                    // A body that is not a JSON object never reaches rpc() here. That covers
                    // unparsable text and a JSON-RPC 2.0 batch array: either one is answered with
                    // the HTTP 400 MALFORMED payload. JSON-RPC 2.0 instead answers bad JSON with
                    // error -32700 and a batch with an array of responses.
                    path == "/rpc" -> json(200, rpc(Json.parseToJsonElement(request.body.readUtf8()).jsonObject))
                    path == "/actuator/health" -> json(200, health())
                    request.method == "POST" && path == "/api/v1/wallets/validateAddress" -> {
                        val a = (Json.parseToJsonElement(request.body.readUtf8()).jsonObject["address"] as? JsonPrimitive)?.content.orEmpty()
                        if (!Address.isValid(a)) throw Reject("not a valid address: $a", "INVALID_ADDRESS")
                        envelope(JsonPrimitive(true))
                    }
                    request.method == "POST" && path.startsWith("/api/v1/transactions/") -> {
                        val type = TxType.entries.firstOrNull { "/api/v1/${it.restPath}" == path } ?: return notFound(path)
                        envelope(record(chain.submit(type.wireName, Json.parseToJsonElement(request.body.readUtf8()).jsonObject)))
                    }
                    path.startsWith("/api/v1/") -> rest(path.removePrefix("/api/v1/"), request.requestUrl!!) ?: notFound(path)
                    else -> notFound(path)
                }
            }
        } catch (r: Reject) {
            json(400, buildJsonObject { put("payload", buildJsonObject { put("message", r.message); put("type", r.type) }) })
        } catch (e: Exception) {
            json(400, buildJsonObject { put("payload", buildJsonObject { put("message", "malformed request: ${e.message}"); put("type", "MALFORMED") }) })
        }
    }

    private fun json(status: Int, body: JsonElement) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun envelope(payload: JsonElement) = json(200, buildJsonObject {
        put("timestamp", System.currentTimeMillis()); put("version", chain.version); put("payload", payload)
    })

    private fun notFound(path: String) =
        json(404, buildJsonObject { put("payload", buildJsonObject { put("message", "no such path $path"); put("type", "NOT_FOUND") }) })

    private fun rest(path: String, url: HttpUrl): MockResponse? = when (path) {
        "info" -> envelope(buildJsonObject {
            put("host", url.host); put("port", url.port)
            put("networkId", chain.networkId); put("version", chain.version); put("apiVersion", "1.1.0")
            put("protocolVersion", "3.4.0"); put("genesisHash", chain.blocks[0].hash)
            put("syncStatus", "SYNCHRONIZED"); put("nodeKey", chain.nodeKey.publicKeyHex)
        })
        "info/sync" -> envelope(buildJsonObject {
            put("syncStatus", "SYNCHRONIZED"); put("tipHeight", chain.tip.height); put("targetHeight", chain.tip.height)
            put("stagedBlocks", 0); put("peers", 0)
        })
        "info/update" -> envelope(buildJsonObject {
            val latest = chain.bundleFile("LATEST")["version"] ?: chain.version
            put("updateAvailable", newer(latest, chain.version)); put("latestVersion", latest)
            put("checkedAt", chain.started); put("url", chain.bundleFile("LATEST")["url"])
        })
        "info/uptime" -> envelope(JsonPrimitive(System.currentTimeMillis() - chain.started))
        "info/version" -> envelope(buildJsonObject { put("version", chain.version); put("protocolVersion", "3.4.0") })
        "explorer/info" -> envelope(stats(explorer = true))
        else -> records(path.split('/'), url)?.let(::envelope)
    }

    /** The REST records of the chain: wallets, transactions by kind, blocks, validators and tokens; null when absent. */
    private fun records(s: List<String>, url: HttpUrl): JsonElement? {
        val c = chain
        val id = s.getOrNull(2)?.removePrefix("0x")?.lowercase()
        fun page(items: List<JsonElement>) =
            Chain.page(items, url.queryParameter("page")?.toInt() ?: 0, url.queryParameter("size")?.toInt() ?: 20)
        fun <T> List<T>.ordered() = if (url.queryParameter("sortDirection").equals("ASC", true)) this else asReversed()
        return when {
            s[0] == "wallets" && s.size == 2 -> JsonPrimitive(jnz(c.committed.balance(s[1].lowercase())))
            s[0] == "wallets" && s.size == 3 && s[2] == "nonce" -> JsonPrimitive(c.head.nonce(s[1].lowercase()))
            s[0] == "transactions" && s.size == 3 && s[2] == "receipt" -> c.txs[s[1].removePrefix("0x").lowercase()]
                ?.takeIf { it.status == "FINAL" }?.let { t -> buildJsonObject { put("transactionHash", t.hash); put("results", t.results()) } }
            s[0] == "transactions" && s.size in 2..3 -> {
                val type = TxType.entries.firstOrNull { it.restPath == "transactions/${s[1]}" }?.wireName
                    ?: "reward".takeIf { s[1] == "rewards" } ?: return null
                if (id != null) return c.txs[id]?.takeIf { it.type == type }?.let(::record)
                val q = { k: String -> url.queryParameter(k)?.lowercase() }
                (if (q("unconfirmed") == "true") c.mempool else c.blocks.flatMap { it.txs }).filter { t ->
                    t.type == type && q("address").let { it == null || it in t.touches } &&
                        q("nodeKey").let { it == null || it == t.body["validatorKey"]?.let { k -> (k as JsonPrimitive).content.lowercase() } } &&
                        q("tokenId").let { it == null || it == (record(t)["tokenId"] as? JsonPrimitive)?.content }
                }.ordered().map(::record).let(::page)
            }
            s[0] == "blocks" && s.size in 2..4 && s[1] in setOf("main", "genesis") -> {
                val kind = c.blocks.filter { (it.height == 0L) == (s[1] == "genesis") }
                if (id == null) return page(kind.ordered().map(::restBlock))
                val b = kind.firstOrNull { it.hash == id } ?: return null
                when (s.getOrNull(3)) {
                    null -> restBlock(b)
                    "previous" -> kind.firstOrNull { it.height == b.height - 1 }?.let(::restBlock)
                    "next" -> kind.firstOrNull { it.height == b.height + 1 }?.let(::restBlock)
                    else -> null
                }
            }
            s[0] == "validators" && s.size <= 2 -> when (s.getOrNull(1)) {
                null -> c.committed.validators.values.toList()
                "active" -> c.activeValidators()
                "view" -> return page(c.committed.validators.values.map { v ->
                    buildJsonObject { put("address", v.wallet); put("publicKey", v.key); put("timestamp", v.registeredAt) }
                })
                else -> return null
            }.map { v -> buildJsonObject { put("address", v.wallet); put("nodeKey", v.key) } }.let(::page)
            s == listOf("tokens") -> page(c.committed.tokens.values.map { it.view() })
            s[0] == "tokens" && s.size == 3 && s[1] == "balances" -> page(c.holdings(holder = s[2].lowercase()))
            s[0] == "tokens" && s.size in 2..3 -> c.committed.tokens[s[1].lowercase()]?.let { t ->
                when (s.getOrNull(2)) {
                    null -> t.view()
                    "holders" -> page(c.holdings(tokenId = t.id))
                    else -> null
                }
            }
            else -> null
        }
    }

    /** The REST record of [tx], as the TransferTx.from family reads it: a token operation by its code, with its token's symbol and name. */
    private fun record(tx: Tx): JsonObject {
        val v = tx.view()
        val op = tx.op ?: return v
        val t = chain.head.tokens.getValue((v["tokenId"] as JsonPrimitive).content.lowercase())
        return JsonObject(v + buildJsonObject { put("op", op.code); put("symbol", t.symbol); put("name", t.name) })
    }

    /** A block as the REST MainBlock and GenesisBlock read it. */
    private fun restBlock(b: Block) = JsonObject(b.view(chain.epochHeight, false) + buildJsonObject {
        put("publicKey", b.producer); put("merkleHash", b.txRoot); put("validatorsCount", b.validatorsCount)
    })

    /** Network statistics from the chain, under the names of REST `explorer/info` or of `caltarex_getStats`. */
    private fun stats(explorer: Boolean) = buildJsonObject {
        val c = chain
        val count = c.blocks.sumOf { it.txs.size }
        val epoch = c.tip.height / c.epochHeight
        val seconds = BigDecimal.valueOf(maxOf(1L, System.currentTimeMillis() - c.started), 3)
        put("nodesCount", 1); put("blocksCount", c.blocks.size); put("transactionsCount", count)
        put(if (explorer) "blockProductionTime" else "blockProductionTimeMs",
            if (c.tip.height == 0L) c.slotMs else (c.tip.timestamp - c.blocks[0].timestamp) / c.tip.height)
        put("transactionsPerSecond", BigDecimal(count).divide(seconds, 4, RoundingMode.HALF_UP).toPlainString())
        put(if (explorer) "currentEpochNumber" else "epoch", epoch)
        put(if (explorer) "currentEpochDate" else "epochStart", c.blocks[(epoch * c.epochHeight).toInt()].timestamp)
        put("validatorsCount", c.activeValidators().size); put("maxSupply", "0")
        put("circulatingSupply", jnz(c.committed.balances.filterKeys { it != c.treasury }.values.sum()))
        if (!explorer) put("pendingTransactions", c.mempool.size)
    }

    private fun health() = buildJsonObject {
        val disk = File(".").absoluteFile
        put("status", "UP")
        put("components", buildJsonObject {
            put("db", buildJsonObject { put("status", "UP") })
            put("diskSpace", buildJsonObject {
                put("status", "UP")
                put("details", buildJsonObject { put("free", disk.usableSpace); put("total", disk.totalSpace) })
            })
            put("caltarex", buildJsonObject { put("status", "UP"); put("details", buildJsonObject { put("peers", 0) }) })
        })
    }

    // ---- JSON-RPC ----

    private fun rpc(req: JsonObject): JsonObject = buildJsonObject {
        put("jsonrpc", "2.0")
        // In this stub, a request without an id still gets a full response with id null. JSON-RPC
        // 2.0 treats such a request as a notification and sends no response.
        put("id", req["id"] ?: JsonNull)
        try {
            put("result", call(req["method"]?.let { (it as JsonPrimitive).content } ?: "", req["params"]))
        } catch (e: RpcError) {
            put("error", buildJsonObject { put("code", e.code); put("message", e.message) })
        } catch (r: Reject) {
            put("error", buildJsonObject { put("code", -32001); put("message", r.message); put("data", buildJsonObject { put("type", r.type) }) })
        } catch (e: Exception) {
            put("error", buildJsonObject { put("code", -32602); put("message", "invalid params: ${e.message}") })
        }
    }

    /** Positional (as jz sends them) or named (as the SDK's RpcMethods sends them) parameters. */
    private class Params(val p: JsonElement?) {
        operator fun get(i: Int, name: String): String? =
            (if (p is JsonArray) p.getOrNull(i) else (p as? JsonObject)?.get(name))
                ?.let { it as? JsonPrimitive }?.takeIf { it !is JsonNull }?.content
        fun need(i: Int, name: String) = get(i, name) ?: throw RpcError(-32602, "missing parameter '$name'")
        fun address(i: Int) = need(i, "address").lowercase().also {
            if (!it.matches(Regex("0x[0-9a-f]{40}"))) throw RpcError(-32602, "not an address: $it")
        }
        fun page(i: Int) = (get(i, "page")?.toInt() ?: 0) to (get(i + 1, "size")?.toInt() ?: 20)
    }

    private fun call(method: String, raw: JsonElement?): JsonElement {
        val p = Params(raw)
        val c = chain
        return when (method) {
            "caltarex_getInfo" -> buildJsonObject {
                put("chainId", c.networkId); put("chainSpecDigest", c.blocks[0].hash); put("version", c.version)
                put("apiVersion", "1.1.0"); put("wireProtocolVersion", "3.4.0"); put("nodeKey", c.nodeKey.publicKeyHex)
                put("tip", buildJsonObject { put("height", c.tip.height); put("hash", c.tip.hash); put("timestamp", c.tip.timestamp) })
                put("epoch", c.tip.height / c.epochHeight); put("syncStatus", "SYNCHRONIZED"); put("synchronized", true)
                put("chainCorrupt", false); put("peers", 0); put("finality", "instant (one block)")
            }
            "caltarex_getEpoch" -> c.epoch()
            "caltarex_getChainSpec" -> buildJsonObject {
                put("networkId", c.networkId); put("digest", c.blocks[0].hash); put("epochHeight", c.epochHeight)
                put("timeSlotDurationMs", c.slotMs); put("timeSlotIntervalMs", c.slotMs); put("slotPeriodMs", c.slotMs)
                put("validatorsCount", c.activeValidators().size); put("rotatingProducerSeats", 1)
                put("blockCapacity", 10_000); put("rewardBlock", "0"); put("rewardHalvingPeriod", 0); put("rewardTailFloor", "0")
                put("treasuryFeeShareBps", 10_000); put("minimumFee", "0.01"); put("validatorRegistrationFee", "3")
                put("validatorDeposit", "2000"); put("tokenCreateFee", "5"); put("tokenActivationHeight", 0)
                put("maxSupply", "0"); put("treasuryAddress", c.treasury); put("amountScale", 8)
            }
            "caltarex_estimateFee" -> {
                val kind = p.need(0, "kind")
                val (fee, rule) = feeRule(kind) ?: throw RpcError(-32602, "unknown fee kind '$kind'")
                buildJsonObject { put("kind", kind); put("fee", Amounts.fromScaledLong(fee)); put("rule", rule); put("feeMarket", false) }
            }
            "caltarex_getTip" -> c.tip.view(c.epochHeight, false)
            "caltarex_getBlockByNumber" -> c.blocks.getOrNull(p.need(0, "height").toInt())
                ?.view(c.epochHeight, p[1, "includeTransactions"] == "true") ?: JsonNull
            "caltarex_getBlockByHash" -> p.need(0, "hash").removePrefix("0x").lowercase().let { h -> c.blocks.firstOrNull { it.hash == h } }
                ?.view(c.epochHeight, p[1, "includeTransactions"] == "true") ?: JsonNull
            "caltarex_getTransactionByHash" -> c.txs[p.need(0, "hash").removePrefix("0x").lowercase()]?.view() ?: JsonNull
            "caltarex_waitForFinality" -> c.waitFinal(p.need(0, "hash").removePrefix("0x").lowercase(), p[1, "timeoutMs"]?.toLong() ?: 30_000)
                ?.view() ?: throw RpcError(-32000, "transaction not found")
            "caltarex_getAccount" -> c.account(p.address(0))
            "caltarex_getBalance" -> JsonPrimitive(c.account(p.address(0))["balance"]!!.let { (it as JsonPrimitive).content })
            "caltarex_getNonce" -> JsonPrimitive(c.head.nonce(p.address(0)))
            "caltarex_getTokenBalances" -> p.page(1).let { (page, size) -> Chain.page(c.holdings(holder = p.address(0)), page, size) }
            "caltarex_getTransactionsByAddress" -> {
                val a = p.address(0)
                val (page, size) = p.page(1)
                val done = c.blocks.asReversed().flatMap { b -> b.txs.filter { a in it.touches } }.map { it.view() }
                Chain.page(done, page, size, buildJsonObject {
                    put("pending", buildJsonArray { c.mempool.filter { a in it.touches }.forEach { add(it.view()) } })
                })
            }
            "caltarex_listValidators" -> p.page(0).let { (page, size) -> Chain.page(c.committed.validators.values.map { it.view() }, page, size) }
            "caltarex_getActiveValidators" -> JsonArray(c.activeValidators().map { it.view() })
            "caltarex_getValidator" -> c.committed.validators[p.need(0, "key").removePrefix("0x").lowercase()]?.view() ?: JsonNull
            "caltarex_listTokens" -> p.page(0).let { (page, size) -> Chain.page(c.committed.tokens.values.map { it.view() }, page, size) }
            "caltarex_getToken" -> c.committed.tokens[p.need(0, "tokenId").lowercase()]?.view() ?: JsonNull
            "caltarex_getTokenHolders" -> {
                val t = c.committed.tokens[p.need(0, "tokenId").lowercase()] ?: throw RpcError(-32000, "no such token")
                p.page(1).let { (page, size) -> Chain.page(c.holdings(tokenId = t.id), page, size) }
            }
            "caltarex_methods" -> JsonArray(METHODS.map { m ->
                val (name, params, description) = Regex("(\\w+)\\((.*)\\): (.*)").matchEntire(m)!!.destructured
                buildJsonObject {
                    put("name", name); put("description", description)
                    put("params", buildJsonArray { params.split(", ").filter { it.isNotEmpty() }.forEach { add(JsonPrimitive(it)) } })
                }
            })
            "caltarex_getStats" -> stats(explorer = false)
            "caltarex_getBlocks" -> {
                val heights = p.need(0, "fromHeight").toLong()..p.need(1, "toHeight").toLong()
                JsonArray(c.blocks.filter { it.height in heights }.map { it.view(c.epochHeight, p[2, "includeTransactions"] == "true") })
            }
            "caltarex_sendRawTransaction" -> {
                val type = p.need(0, "type").takeIf { t -> TxType.entries.any { it.wireName == t } }
                    ?: throw RpcError(-32602, "unknown transaction type '${p[0, "type"]}'")
                c.submit(type, (raw as JsonObject)["tx"]!!.jsonObject).view()
            }
            in TxType.entries.map { it.rpcMethod } -> c.submit(TxType.entries.first { it.rpcMethod == method }.wireName, raw!!.jsonObject).view()
            else -> throw RpcError(-32601, "method not found: $method")
        }
    }

    // ---- WebSocket subscriptions ----

    private fun socket() = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(chain) {
                val req = Json.parseToJsonElement(text).jsonObject
                val params = req["params"] as? JsonObject ?: JsonObject(emptyMap())
                val answer = buildJsonObject {
                    put("jsonrpc", "2.0"); put("id", req["id"] ?: JsonNull)
                    when ((req["method"] as? JsonPrimitive)?.content) {
                        "caltarex_subscribe" -> {
                            val sub = Sub("sub-${subIds.incrementAndGet()}", webSocket, (params["kind"] as JsonPrimitive).content,
                                params["params"] as? JsonObject ?: JsonObject(emptyMap()))
                            subs += sub
                            put("result", sub.id)
                        }
                        "caltarex_unsubscribe" -> put("result", subs.removeIf { it.id == (params["subscription"] as? JsonPrimitive)?.content })
                        else -> put("result", call((req["method"] as JsonPrimitive).content, req["params"]))
                    }
                }
                webSocket.send(answer.toString())
                // A new newBlocks subscription first replays the blocks from its fromHeight.
                val sub = subs.lastOrNull()?.takeIf { it.id == answer["result"].let { r -> (r as? JsonPrimitive)?.content } } ?: return
                val from = (sub.params["fromHeight"] as? JsonPrimitive)?.content?.toLong() ?: return
                if (sub.kind == "newBlocks") chain.blocks.drop(from.toInt()).forEach { notify(sub, it) }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
    }

    private fun drop(ws: WebSocket) {
        synchronized(chain) { subs.removeIf { it.ws === ws } }
    }

    private fun publish(b: Block) = subs.toList().forEach { notify(it, b) }

    private fun notify(sub: Sub, b: Block) {
        fun send(result: JsonElement) = sub.ws.send(buildJsonObject {
            put("jsonrpc", "2.0"); put("method", "caltarex_subscription")
            put("params", buildJsonObject { put("subscription", sub.id); put("result", result) })
        }.toString())
        when (sub.kind) {
            "newBlocks" -> send(b.view(chain.epochHeight, (sub.params["includeTransactions"] as? JsonPrimitive)?.content == "true"))
            "addressActivity" -> {
                val watched = (sub.params["addresses"] as? JsonArray)?.map { (it as JsonPrimitive).content.lowercase() }.orEmpty()
                b.txs.filter { t -> watched.any { it in t.touches } }.forEach { t ->
                    send(buildJsonObject { put("blockHeight", b.height); put("blockHash", b.hash); put("transaction", t.view()) })
                }
            }
        }
    }

    companion object {
        private const val SIGNED = "timestamp, fee, nonce, hash, senderAddress, senderPublicKey, senderSignature"

        /** The JSON-RPC methods this node serves, as `name(params): description` (caltarex_methods). */
        val METHODS = listOf(
            "caltarex_methods(): this list of methods",
            "caltarex_getInfo(): node identity, tip and sync state",
            "caltarex_getChainSpec(): the chain's constants",
            "caltarex_getStats(): network statistics",
            "caltarex_getEpoch(): the current epoch",
            "caltarex_getAccount(address): balance, nonce and pending count of an address",
            "caltarex_getBalance(address): balance of an address, pending transactions counted",
            "caltarex_getNonce(address): next nonce of an address, pending transactions counted",
            "caltarex_getTokenBalances(address, page, size): token holdings of an address",
            "caltarex_getTransactionsByAddress(address, page, size): transactions touching an address, and its pending ones",
            "caltarex_sendTransfer($SIGNED, amount, recipientAddress, data): submit a signed transfer",
            "caltarex_sendToken($SIGNED, op, tokenId, symbol, name, decimals, cap, amount, recipient): submit a signed token operation",
            "caltarex_sendRegisterValidator($SIGNED, amount, validatorKey): submit a signed validator registration",
            "caltarex_sendExitValidator($SIGNED, validatorKey): submit a signed validator exit",
            "caltarex_sendRawTransaction(type, tx): submit a signed transaction of the given type",
            "caltarex_getTransactionByHash(hash): a transaction, or null",
            "caltarex_waitForFinality(hash, timeoutMs): a transaction once final, or as it stands at the timeout",
            "caltarex_estimateFee(kind): the fee rule of a transaction kind",
            "caltarex_getTip(): the newest block",
            "caltarex_getBlockByNumber(height, includeTransactions): a block by height, or null",
            "caltarex_getBlockByHash(hash, includeTransactions): a block by hash, or null",
            "caltarex_getBlocks(fromHeight, toHeight, includeTransactions): the blocks of a height range",
            "caltarex_getToken(tokenId): a token, or null",
            "caltarex_listTokens(page, size): all tokens",
            "caltarex_getTokenHolders(tokenId, page, size): the holders of a token",
            "caltarex_listValidators(page, size): all validators",
            "caltarex_getActiveValidators(): the validators not exited",
            "caltarex_getValidator(key): a validator, or null",
            "caltarex_subscribe(kind, params): WebSocket only; newBlocks or addressActivity events",
            "caltarex_unsubscribe(subscription): WebSocket only; ends a subscription",
        )

        /** Is version [a] newer than [b] (dotted numbers)? */
        fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}

fun main(args: Array<String>) {
    var port = 7019
    var network = "caltarex"
    var slotMs = 1000L
    var bundle: Path? = null
    val funds = LinkedHashMap<String, Long>()
    var i = 0
    while (i < args.size) {
        val v = args.getOrNull(i + 1) ?: error("${args[i]} needs a value")
        when (args[i]) {
            "--port" -> port = v.toInt()
            "--network" -> network = v
            "--slot-ms" -> slotMs = v.toLong()
            "--bundle" -> bundle = Path.of(v).toAbsolutePath()
            "--fund" -> v.split("=", limit = 2).let { funds[it[0].lowercase()] = Amounts.toScaledLong(it[1]) }
            else -> error("unknown option ${args[i]}")
        }
        i += 2
    }
    val node = StubNode(Chain(network, slotMs, funds, bundle)).start(port)
    println("stand-in Caltarex node on ${node.url} (network $network, slot $slotMs ms${bundle?.let { ", bundle $it" } ?: ""})")
    Thread.currentThread().join()
}
