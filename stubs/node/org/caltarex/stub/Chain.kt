/*
 * STAND-IN, not the real Caltarex node: the in-memory chain behind the stand-in node of
 * StubNode.kt. Accounts, nonces, a mempool, one block per slot, tokens and validators,
 * with the checks a node makes on what it receives. Only what jz and the SDK call.
 */
package org.caltarex.stub

import java.math.BigDecimal
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.sdk.Account
import org.caltarex.sdk.Amounts
import org.caltarex.sdk.TokenOp
import org.caltarex.sdk.crypto.Address
import org.caltarex.sdk.crypto.Bytes
import org.caltarex.sdk.crypto.Hashes
import org.caltarex.sdk.crypto.Secp256k1
import org.caltarex.sdk.tx.Payloads

/** A transaction refused by the node: HTTP 400 `{message, type}`. */
class Reject(message: String, val type: String) : Exception(message)

private fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.need(k: String): String = text(k) ?: throw Reject("missing field '$k'", "MALFORMED")
fun jnz(scaled: Long): String = BigDecimal.valueOf(scaled, 8).stripTrailingZeros().toPlainString()
private fun scaled(amount: String, what: String): Long =
    runCatching { Amounts.toScaledLong(amount) }.getOrElse { throw Reject("$what is not an amount: $amount", "MALFORMED") }
private fun units(v: String?, what: String): BigInteger? =
    v?.let { it.toBigIntegerOrNull()?.takeIf { n -> n.signum() >= 0 } ?: throw Reject("$what must be whole base units", "MALFORMED") }

const val DEPOSIT = 2000_00000000L
private const val MIN_FEE = 1_000_000L
private const val MIN_TRANSFER = 10_000_000L

/** The fee rule of a kind, as caltarex_estimateFee states it: (fee, "minimum" | "exact"). */
fun feeRule(kind: String): Pair<Long, String>? = when (kind) {
    "transfer", "token", "exitValidator" -> MIN_FEE to "minimum"
    "tokenCreate" -> 5_00000000L to "exact"
    "registerValidator" -> 3_00000000L to "exact"
    else -> null
}

class Tx(val type: String, val body: JsonObject, val hash: String, val sender: String, val nonce: Long, val fee: Long, val timestamp: Long) {
    var status = "PENDING"
    var blockHeight: Long? = null
    var blockHash: String? = null
    val op: TokenOp? = if (type == "token") TokenOp.fromCode(body.need("op").toInt()) else null

    /** Every address the transaction touches. */
    val touches: Set<String>
        get() = setOfNotNull(sender, body.text("recipientAddress")?.lowercase(), body.text("recipient")?.lowercase())

    fun view(): JsonObject = buildJsonObject {
        for (k in listOf("hash", "timestamp", "fee", "nonce", "senderAddress", "senderPublicKey", "senderSignature")) put(k, body[k]!!)
        put("type", type)
        put("status", status)
        put("blockHeight", blockHeight)
        put("blockHash", blockHash)
        if (status == "FINAL") put("receipt", buildJsonObject { put("successful", true); put("results", results()) })
        for (k in listOf("amount", "recipientAddress", "data", "validatorKey", "tokenId", "symbol", "name", "decimals", "cap", "recipient")) body[k]?.let { put(k, it) }
        if (op != null) put("op", op.wireName)
        if (op == TokenOp.CREATE) put("tokenId", hash)
    }

    /** What a final transfer moved, as the receipt lists it; other kinds list nothing. */
    fun results() = buildJsonArray {
        if (type == "transfer") add(buildJsonObject {
            put("from", sender); put("to", body["recipientAddress"]!!); put("amount", body["amount"]!!); body["data"]?.let { put("data", it) }
        })
    }
}

class Token(val id: String, val symbol: String, val name: String, val decimals: Int, var cap: BigInteger?, val owner: String) {
    var supply: BigInteger = BigInteger.ZERO
    val holders = LinkedHashMap<String, BigInteger>()

    fun view() = buildJsonObject {
        put("tokenId", id); put("symbol", symbol); put("name", name); put("decimals", decimals)
        // An uncapped token reads as cap 0, as the chain spec's maxSupply does.
        put("totalSupply", supply.toString()); put("cap", (cap ?: BigInteger.ZERO).toString()); put("owner", owner); put("issuer", owner)
    }
}

class Validator(val key: String, val wallet: String, val registeredAt: Long) {
    var exited = false

    fun view() = buildJsonObject {
        put("key", key); put("walletAddress", wallet); put("registeredAt", registeredAt)
        put("active", !exited); put("banned", false); put("exited", exited)
    }
}

/** Balances, nonces, tokens and validators, changed only by [apply]: once for the pending head, once more on commit. */
class Ledger(private val treasury: String) {
    val balances = HashMap<String, Long>()
    val nonces = HashMap<String, Long>()
    val tokens = LinkedHashMap<String, Token>()
    val validators = LinkedHashMap<String, Validator>()

    fun balance(a: String) = balances[a] ?: 0L
    fun nonce(a: String) = nonces[a] ?: 0L
    private fun move(from: String, to: String, amount: Long) {
        balances[from] = balance(from) - amount
        balances[to] = balance(to) + amount
    }
    private fun funds(tx: Tx, needed: Long) {
        if (balance(tx.sender) < needed) {
            throw Reject("insufficient funds: ${tx.sender} has ${jnz(balance(tx.sender))} JNZ, needs ${jnz(needed)} JNZ", "INSUFFICIENT_FUNDS")
        }
    }
    private fun token(id: String?): Token = tokens[id?.lowercase()] ?: throw Reject("no token $id", "TOKEN_NOT_FOUND")
    private fun owner(t: Token, tx: Tx) {
        if (t.owner != tx.sender) throw Reject("only the owner ${t.owner} may do this", "NOT_TOKEN_OWNER")
    }
    private fun held(t: Token, holder: String, amount: BigInteger) {
        if ((t.holders[holder] ?: BigInteger.ZERO) < amount) throw Reject("$holder holds less than $amount ${t.symbol}", "INSUFFICIENT_TOKEN_BALANCE")
    }
    private fun credit(t: Token, holder: String, amount: BigInteger) {
        t.holders[holder] = (t.holders[holder] ?: BigInteger.ZERO) + amount
    }

    /** Check [tx] against this state and apply it; nothing changes when it is refused. */
    fun apply(tx: Tx, at: Long) {
        val expected = nonce(tx.sender)
        if (tx.nonce != expected) throw Reject("Invalid nonce for ${tx.sender}: expected $expected, got ${tx.nonce}", "INVALID_NONCE")
        val kind = if (tx.op == TokenOp.CREATE) "tokenCreate" else tx.type
        val (fee, rule) = feeRule(kind)!!
        if (tx.fee < fee || (rule == "exact" && tx.fee != fee)) {
            throw Reject("fee for $kind must be ${if (rule == "exact") "exactly" else "at least"} ${jnz(fee)} JNZ", "INVALID_FEE")
        }
        val b = tx.body
        when (tx.type) {
            "transfer" -> {
                val amount = scaled(b.need("amount"), "amount")
                if (amount < 0 || (b.text("data").isNullOrEmpty() && amount < MIN_TRANSFER)) {
                    throw Reject("a transfer without a memo must be at least 0.1 JNZ", "AMOUNT_TOO_SMALL")
                }
                funds(tx, amount + tx.fee)
                move(tx.sender, b.need("recipientAddress").lowercase(), amount)
            }
            "token" -> {
                funds(tx, tx.fee)
                val amount = units(b.text("amount"), "amount")
                val recipient = b.text("recipient")?.lowercase()
                when (tx.op!!) {
                    TokenOp.CREATE -> {
                        val cap = units(b.text("cap"), "cap")
                        if (b.text("symbol").isNullOrBlank() || b.text("name").isNullOrBlank()) throw Reject("a token needs a symbol and a name", "MALFORMED")
                        if (cap != null && amount != null && amount > cap) throw Reject("initial mint $amount exceeds the cap $cap", "CAP_EXCEEDED")
                        val t = Token(tx.hash, b.need("symbol"), b.need("name"), b.need("decimals").toInt(), cap, tx.sender)
                        tokens[t.id] = t
                        if (amount != null) { t.supply = amount; credit(t, tx.sender, amount) }
                    }
                    TokenOp.MINT -> {
                        val t = token(b.text("tokenId")); owner(t, tx)
                        val n = amount ?: throw Reject("mint needs an amount", "MALFORMED")
                        t.cap?.let { if (t.supply + n > it) throw Reject("minting $n would pass the cap $it (supply ${t.supply})", "CAP_EXCEEDED") }
                        t.supply += n; credit(t, recipient ?: tx.sender, n)
                    }
                    TokenOp.BURN -> {
                        val t = token(b.text("tokenId"))
                        val n = amount ?: throw Reject("burn needs an amount", "MALFORMED")
                        held(t, tx.sender, n)
                        t.supply -= n; credit(t, tx.sender, -n)
                    }
                    TokenOp.SETCAP -> {
                        val t = token(b.text("tokenId")); owner(t, tx)
                        val cap = units(b.text("cap"), "cap") ?: throw Reject("setcap needs a cap", "MALFORMED")
                        if (cap < t.supply) throw Reject("cap $cap is below the supply ${t.supply}", "CAP_BELOW_SUPPLY")
                        t.cap = cap
                    }
                    TokenOp.TRANSFER -> {
                        val t = token(b.text("tokenId"))
                        val n = amount ?: throw Reject("transfer needs an amount", "MALFORMED")
                        val to = recipient ?: throw Reject("transfer needs a recipient", "MALFORMED")
                        held(t, tx.sender, n)
                        credit(t, tx.sender, -n); credit(t, to, n)
                    }
                }
            }
            "registerValidator" -> {
                if (scaled(b.need("amount"), "amount") != DEPOSIT) throw Reject("the deposit must be exactly ${jnz(DEPOSIT)} JNZ", "INVALID_DEPOSIT")
                val key = b.need("validatorKey").lowercase()
                if (validators[key]?.exited == false) throw Reject("validator $key is already registered", "VALIDATOR_EXISTS")
                funds(tx, DEPOSIT + tx.fee)
                move(tx.sender, treasury, DEPOSIT)
                validators[key] = Validator(key, tx.sender, at)
            }
            "exitValidator" -> {
                val key = b.need("validatorKey").lowercase()
                val v = validators[key]?.takeIf { !it.exited } ?: throw Reject("no active validator $key", "VALIDATOR_NOT_FOUND")
                if (v.wallet != tx.sender) throw Reject("only ${v.wallet}, which registered it, may exit $key", "NOT_VALIDATOR_OWNER")
                funds(tx, tx.fee)
                v.exited = true
            }
        }
        move(tx.sender, treasury, tx.fee)
        nonces[tx.sender] = expected + 1
    }
}

class Block(val height: Long, val previousHash: String, val timestamp: Long, val txs: List<Tx>, val stateRoot: String, producer: Account,
            val validatorsCount: Int) {
    val txRoot: String = Hashes.hashPreimage(Bytes.utf8(txs.joinToString("") { it.hash }))
    val receiptRoot: String = Hashes.hashPreimage(Bytes.utf8(txs.joinToString("") { it.hash + ":ok" }))
    val hash: String = Hashes.hashPreimage(Bytes.concat(Bytes.i64be(height), Bytes.utf8(previousHash), Bytes.i64be(timestamp), Bytes.utf8(txRoot + stateRoot)))
    val producer: String = producer.publicKeyHex
    val signature: String = producer.sign(hash)

    fun view(epochHeight: Long, withTxs: Boolean) = buildJsonObject {
        put("type", if (height == 0L) "genesis" else "main")
        put("height", height); put("hash", hash); put("previousHash", previousHash); put("timestamp", timestamp)
        put("producer", producer); put("signature", signature); put("epochIndex", height / epochHeight)
        put("transactionsCount", txs.size)
        put("transactionMerkleHash", txRoot); put("stateMerkleHash", stateRoot); put("receiptMerkleHash", receiptRoot)
        if (withTxs) put("transactions", buildJsonArray { txs.forEach { add(it.view()) } })
    }
}

/**
 * The chain: genesis funds, a mempool checked against the pending head, and a block every
 * [slotMs] that commits the whole mempool. [onBlock] hears each committed block.
 */
class Chain(val networkId: String, val slotMs: Long, funds: Map<String, Long>, val bundle: Path?) {
    val epochHeight = 100L
    val started = System.currentTimeMillis()
    val nodeKey: Account = Account.random()
    val treasury = "0x" + "0".repeat(40)
    val head = Ledger(treasury)
    val committed = Ledger(treasury)
    val blocks = ArrayList<Block>()
    val txs = HashMap<String, Tx>()
    val mempool = ArrayList<Tx>()
    var onBlock: (Block) -> Unit = {}
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-producer").apply { isDaemon = true } }

    init {
        for (l in listOf(head, committed)) {
            l.balances.putAll(funds)
            l.validators[nodeKey.publicKeyHex] = Validator(nodeKey.publicKeyHex, nodeKey.address, started)
        }
        blocks += Block(0, "0".repeat(64), started, emptyList(), stateRoot(), nodeKey, activeValidators().size)
        log("INFO", "node started: network $networkId, slot ${slotMs} ms, ${funds.size} funded account(s)")
    }

    val tip get() = blocks.last()

    fun start() = timer.scheduleAtFixedRate({ synchronized(this) { produce() } }, slotMs, slotMs, TimeUnit.MILLISECONDS)

    fun stop() = timer.shutdownNow()

    private fun stateRoot() = Hashes.hashPreimage(Bytes.utf8(committed.balances.toSortedMap().entries.joinToString(";")))

    private fun produce() {
        val now = System.currentTimeMillis()
        val batch = mempool.toList()
        mempool.clear()
        batch.forEach { committed.apply(it, now) }
        val block = Block(tip.height + 1, tip.hash, now, batch, stateRoot(), nodeKey, activeValidators().size)
        blocks += block
        batch.forEach { it.status = "FINAL"; it.blockHeight = block.height; it.blockHash = block.hash }
        log("INFO", "block #${block.height} ${block.hash} with ${batch.size} transaction(s)")
        onBlock(block)
        (this as Object).notifyAll()
    }

    /** Check a signed body posted to REST and put it in the mempool. */
    fun submit(type: String, b: JsonObject): Tx {
        val fee = b.need("fee")
        val payload = when (type) {
            "transfer" -> Payloads.transfer(b.need("amount"), b.need("recipientAddress"), b.text("data"))
            "token" -> Payloads.token(b.need("op").toInt(), b.text("tokenId"), b.text("symbol"), b.text("name"),
                b.need("decimals").toInt(), b.text("cap"), b.text("amount"), b.text("recipient"))
            "registerValidator" -> Payloads.registerValidator(b.need("amount"), b.need("validatorKey"))
            else -> Payloads.exitValidator(b.need("validatorKey"))
        }
        val sender = b.need("senderAddress")
        val hash = Hashes.hashPreimage(Payloads.transactionBytes(b.need("timestamp").toLong(), fee, b.need("nonce").toLong(), sender, payload, networkId))
        if (hash != b.need("hash")) throw Reject("hash ${b.need("hash")} does not match the transaction on network $networkId", "INVALID_HASH")
        if (!Secp256k1.verifyHash(hash, b.need("senderSignature"), b.need("senderPublicKey"))) throw Reject("signature does not verify", "INVALID_SIGNATURE")
        if (Address.fromPublicKey(Bytes.fromHex(b.need("senderPublicKey"))) != sender) throw Reject("senderPublicKey is not the key of $sender", "INVALID_SENDER")
        if (txs.containsKey(hash)) throw Reject("transaction $hash is already known", "DUPLICATE")
        val tx = Tx(type, b, hash, sender, b.need("nonce").toLong(), scaled(fee, "fee"), b.need("timestamp").toLong())
        try {
            head.apply(tx, System.currentTimeMillis())
        } catch (r: Reject) {
            log("WARN", "rejected $type $hash: ${r.message}")
            throw r
        }
        mempool += tx
        txs[hash] = tx
        log("INFO", "accepted $type $hash from $sender")
        return tx
    }

    /** Hold until [hash] is final or [timeoutMs] passes; null when the node never saw it. */
    fun waitFinal(hash: String, timeoutMs: Long): Tx? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (txs[hash]?.status != "FINAL") {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            (this as Object).wait(left)
        }
        return txs[hash]
    }

    fun account(a: String) = buildJsonObject {
        put("address", a)
        put("balance", jnz(head.balance(a))); put("committedBalance", jnz(committed.balance(a)))
        put("nextNonce", head.nonce(a)); put("committedNonce", committed.nonce(a))
        put("pendingCount", mempool.count { it.sender == a })
        put("isValidatorWallet", committed.validators.values.any { it.wallet == a && !it.exited })
    }

    fun activeValidators() = committed.validators.values.filter { !it.exited }

    /** The positive holdings of committed tokens, of one token or one holder, as TokenBalance reads them. */
    fun holdings(tokenId: String? = null, holder: String? = null) = committed.tokens.values.filter { tokenId == null || it.id == tokenId }.flatMap { t ->
        t.holders.filter { (a, n) -> n.signum() > 0 && (holder == null || a == holder) }.map { (a, n) ->
            buildJsonObject {
                put("tokenId", t.id); put("symbol", t.symbol); put("decimals", t.decimals)
                put("holder", a); put("address", a); put("balance", n.toString())
            }
        }
    }

    fun epoch() = buildJsonObject {
        val h = tip.height
        val index = h / epochHeight
        put("index", index); put("genesisHeight", index * epochHeight); put("genesisHash", blocks[(index * epochHeight).toInt()].hash)
        put("startTimestamp", blocks[(index * epochHeight).toInt()].timestamp); put("epochHeight", epochHeight)
        put("nextGenesisHeight", (index + 1) * epochHeight); put("slotPeriodMs", slotMs); put("currentSlot", h - index * epochHeight)
        put("currentSlotOwner", nodeKey.publicKeyHex); put("activeAnchorCount", 1)
        put("validators", buildJsonArray { activeValidators().forEach { add(JsonPrimitive(it.key)) } })
    }

    /** The bundle's `key=value` file [name], empty without a bundle. */
    fun bundleFile(name: String): Map<String, String> = bundle?.resolve(name)?.takeIf { Files.exists(it) }?.let { f ->
        Files.readAllLines(f).mapNotNull { l -> l.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }.toMap()
    } ?: emptyMap()

    val version get() = bundleFile("VERSION")["version"] ?: "0.1.10"

    fun log(level: String, text: String) {
        val dir = bundle?.resolve("logs") ?: return
        Files.createDirectories(dir)
        Files.writeString(dir.resolve("AppInfo.log"), "${Instant.now()} $level  $text\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    companion object {
        fun page(items: List<JsonElement>, page: Int, size: Int, extra: JsonObject? = null) = buildJsonObject {
            val s = size.coerceIn(1, 1000)
            put("list", JsonArray(items.drop(page * s).take(s)))
            put("total", items.size); put("page", page); put("pageSize", s); put("totalPages", (items.size + s - 1) / s)
            extra?.forEach { (k, v) -> put(k, v) }
        }
    }
}
