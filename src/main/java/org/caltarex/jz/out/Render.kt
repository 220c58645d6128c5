package org.caltarex.jz.out

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import org.caltarex.jz.JzContext
import org.caltarex.jz.platform.Platform

/** Formatting of node JSON into display strings, tables and the `--json` wrapper. */
object Render {

    /**
     * A missing value shows as "-". If formatJnz throws, the raw string is shown with a " JNZ"
     * suffix instead.
     */
    fun jnz(ctx: JzContext, v: JsonElement?): String =
        str(v)?.let { runCatching { ctx.keys.formatJnz(it) }.getOrDefault("$it JNZ") } ?: "-"

    /**
     * Keeps the first 19 characters of the UTC timestamp with the "T" turned into a space. This
     * drops any fractional seconds and the trailing "Z".
     */
    fun time(ms: Long?): String =
        if (ms == null) "-"
        else "${Platform.isoUtc(ms).replace("T", " ").removeSuffix("Z").take(19)} UTC  (${relativeAge(ms, Platform.nowMs())})"

    /** One-line summary of a transaction, worded by its type. */
    fun txWhat(ctx: JzContext, t: JsonElement?): String = when (str(t, "type")) {
        "transfer" -> "${jnz(ctx, t["amount"])} → ${orDash(str(t, "recipientAddress")?.short(8, 4))}" +
            (str(t, "data")?.takeIf { it.isNotEmpty() }?.let { "  \"${it.take(24)}\"" } ?: "")
        "reward" -> "reward ${jnz(ctx, t["amount"])} → ${orDash(str(t, "recipientAddress")?.short(8, 4))}"
        "token" -> {
            // The op is lowercased for the one-line summary only. The detail view shows it as
            // given.
            val op = str(t, "op")?.lowercase() ?: "-"
            // The symbol is preferred. Without one, the shortened token id is shown.
            val sym = str(t, "symbol") ?: orDash(str(t, "tokenId")?.short(6, 4))
            "token $op $sym" +
                (str(t, "tokenAmount")?.let { " $it" } ?: "") +
                (str(t, "recipient")?.let { " → ${it.short(8, 4)}" } ?: "")
        }
        "registerValidator" -> "register validator ${orDash(str(t, "validatorKey")?.short(8, 4))}  deposit ${jnz(ctx, t["amount"])}"
        "exitValidator" -> "exit validator ${orDash(str(t, "validatorKey")?.short(8, 4))}"
        "slashing" -> "slashing ${orDash(str(t, "offenderKey")?.short(8, 4))}"
        else -> orDash(str(t, "type"))
    }

    /** tx list row, aligned with [txHeader]: hash | type | status | block | from | what | fee. */
    fun txRow(ctx: JzContext, t: JsonElement?): List<String> = listOf(
        orDash(str(t, "hash")?.short(10, 6)),
        orDash(str(t, "type")),
        orDash(str(t, "status")),
        long(t, "blockHeight")?.let { "#$it" } ?: "-",
        orDash(str(t, "senderAddress")?.short(8, 4)),
        txWhat(ctx, t),
        jnz(ctx, t["fee"]),
    )

    /**
     * Must keep the same order and count as the cells built in txRow.
     */
    val txHeader: List<String> = listOf("hash", "type", "status", "block", "from", "what", "fee")

    /** Labelled transaction detail view; the fields shown depend on the type, missing values become dashes. */
    fun txDetail(ctx: JzContext, t: JsonElement?): List<Pair<String, String>> = buildList {
        add("hash" to orDash(str(t, "hash")))
        add("type" to orDash(str(t, "type")))
        add("status" to orDash(str(t, "status")))
        // A transaction without a block height shows "pending", and its block hash is left out.
        add("block" to (long(t, "blockHeight")?.let { "#$it  ${orDash(str(t, "blockHash")?.short(10, 6))}" } ?: "pending"))
        add("time" to time(long(t, "timestamp")))
        add("from" to orDash(str(t, "senderAddress")))
        add("nonce" to orDash(long(t, "nonce")))
        when (str(t, "type")) {
            "transfer", "reward" -> {
                add("to" to orDash(str(t, "recipientAddress")))
                add("amount" to jnz(ctx, t["amount"]))
                str(t, "data")?.takeIf { it.isNotEmpty() }?.let { add("memo" to it) }
            }
            "token" -> {
                add("op" to orDash(str(t, "op")))
                // The symbol and two spaces come before the full token id when a symbol exists.
                add("token" to "${str(t, "symbol")?.let { "$it  " } ?: ""}${orDash(str(t, "tokenId"))}")
                str(t, "tokenAmount")?.let { add("token amount" to it) }
                str(t, "recipient")?.let { add("recipient" to it) }
                str(t, "name")?.let { add("name" to it) }
                int(t, "decimals")?.let { add("decimals" to "$it") }
                str(t, "cap")?.let { add("cap" to it) }
            }
            "registerValidator" -> {
                add("validator key" to orDash(str(t, "validatorKey")))
                add("deposit" to jnz(ctx, t["amount"]))
            }
            "exitValidator" -> add("validator key" to orDash(str(t, "validatorKey")))
            // "slashing" and other types add no extra fields
        }
        add("fee" to jnz(ctx, t["fee"]))
        // A receipt whose "successful" is false or absent shows FAILED. With no receipt at all, no
        // row is added.
        t["receipt"]?.let { rc ->
            add("receipt" to if (bool(rc, "successful") == true) "successful" else "FAILED")
        }
        str(t, "senderPublicKey")?.let { add("sender key" to it) }
        str(t, "senderSignature")?.let { add("signature" to it) }
    }

    fun blockDetail(ctx: JzContext, b: JsonElement?): List<Pair<String, String>> = listOf(
        "height" to "#${orDash(long(b, "height"))}  (${orDash(str(b, "type"))} block, epoch ${orDash(long(b, "epochIndex"))})",
        "hash" to orDash(str(b, "hash")),
        "previous" to orDash(str(b, "previousHash")),
        "time" to time(long(b, "timestamp")),
        "producer" to orDash(str(b, "producer")),
        "transactions" to orDash(long(b, "transactionsCount")),
        "tx root" to orDash(str(b, "transactionMerkleHash")?.short(16, 8)),
        "state root" to orDash(str(b, "stateMerkleHash")?.short(16, 8)),
        "receipt root" to orDash(str(b, "receiptMerkleHash")?.short(16, 8)),
    )

    /** block list row: height | hash | time | producer | txs. */
    fun blockRow(b: JsonElement?): List<String> = listOf(
        "#" + orDash(long(b, "height")),
        orDash(str(b, "hash")?.short(10, 6)),
        Platform.isoUtc(long(b, "timestamp") ?: 0).take(19).replace("T", " "),
        orDash(str(b, "producer")?.short(8, 4)),
        orDash(long(b, "transactionsCount")),
    )

    /**
     * Must keep the same order and count as the cells built in blockRow.
     */
    val blockHeader: List<String> = listOf("height", "hash", "time (UTC)", "producer", "txs")

    /**
     * Flat `key: value` view of an untyped JSON object. Only scalar fields are shown,
     * nested objects and arrays are skipped; anything that is not an object gives an empty list.
     */
    fun generic(o: JsonElement?): List<Pair<String, String>> =
        if (o is JsonObject)
            /**
             * JsonNull is a JsonPrimitive, so null fields pass this filter. Map order is kept.
             */
            o.entries
                .filter { it.value is JsonPrimitive }
                .map { it.key to orDash(str(it.value)) }
        else emptyList()

    /**
     * Column-built table from a JSON array: each column is a header plus a list of
     * candidate keys (first present wins).
     */
    fun genericTable(
        list: JsonArray,
        columns: List<Pair<String, List<String>>>,
    ): Pair<List<String>, List<List<String>>> {
        val header = columns.map { it.first }
        // Each array element gives one row. A column whose keys are all absent shows "-".
        val rows = list.map { cell ->
            columns.map { (_, keys) -> orDash(keys.firstNotNullOfOrNull { k -> str(cell, k) }) }
        }
        return header to rows
    }

    /** Page params as a JSON array `[page, size]`. */
    fun pageParams(page: Int, size: Int) = buildJsonArray { add(JsonPrimitive(page)); add(JsonPrimitive(size)) }

    /** One-line "page/total" summary of a page response. */
    fun pageSummary(p: JsonElement?): String {
        // A missing total counts as zero and prints "none". The page number is shown one higher,
        // so page 0 of 3 prints as "page 1 of 3".
        val t = long(p, "total") ?: 0L
        return if (t == 0L) "none" else "page ${orDash(long(p, "page")?.let { it + 1 })} of ${orDash(long(p, "totalPages"))}  ·  $t total"
    }

    /** `--json` wrapper: a single object built from the pairs, null values become JSON null. */
    fun wrap(vararg pairs: Pair<String, JsonElement?>): JsonObject = buildJsonObject {
        // A repeated key replaces the earlier value, so the last pair wins.
        for ((k, v) in pairs) put(k, v ?: JsonNull)
    }
}
