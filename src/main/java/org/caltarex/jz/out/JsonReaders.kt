package org.caltarex.jz.out

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Lenient readers of node JSON for display: a missing key, a null or a value of another
// shape reads as null. Usable as `str(e, "k")` and as `e.str("k")`.

fun get(e: JsonElement?, key: String): JsonElement? = (e as? JsonObject)?.get(key)

@JvmName("getOf")
operator fun JsonElement?.get(key: String): JsonElement? = get(this, key)

/** The text of a scalar (a number as written), null for JSON null, objects and arrays. */
fun str(v: JsonElement?): String? = (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

@JvmName("strOf")
fun JsonElement?.str(): String? = str(this)

fun str(e: JsonElement?, key: String): String? = str(get(e, key))

@JvmName("strOf")
fun JsonElement?.str(key: String): String? = str(this, key)

fun arr(e: JsonElement?): JsonArray? = e as? JsonArray

@JvmName("arrOf")
fun JsonElement?.arr(): JsonArray? = arr(this)

fun long(v: JsonElement?): Long? = str(v)?.let { it.toLongOrNull() ?: it.toBigDecimalOrNull()?.toLong() }

fun long(e: JsonElement?, key: String): Long? = long(get(e, key))

@JvmName("longOf")
fun JsonElement?.long(key: String): Long? = long(this, key)

fun int(e: JsonElement?, key: String): Int? = long(e, key)?.toInt()

@JvmName("intOf")
fun JsonElement?.int(key: String): Int? = int(this, key)

fun bool(e: JsonElement?, key: String): Boolean? = str(get(e, key))?.toBooleanStrictOrNull()

@JvmName("boolOf")
fun JsonElement?.bool(key: String): Boolean? = bool(this, key)

fun longAt(e: JsonElement?, key: String): Long? = long(e, key)

fun intAt(e: JsonElement?, key: String): Int? = int(e, key)

fun orDash(v: Any?): String = v?.toString() ?: "-"

@JvmName("orDashOf")
fun Any?.orDash(): String = orDash(this)

/** `0x12345678…abcdef`: the first [head] and last [tail] characters of a hash or address. */
fun String.short(head: Int = 10, tail: Int = 6): String =
    if (length <= head + tail + 1) this else take(head) + "…" + takeLast(tail)

/** `3d 4h`, `2h 5m`, `4m 10s`, `42s`. */
fun humanDuration(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    return when {
        s >= 86_400 -> "${s / 86_400}d ${s % 86_400 / 3_600}h"
        s >= 3_600 -> "${s / 3_600}h ${s % 3_600 / 60}m"
        s >= 60 -> "${s / 60}m ${s % 60}s"
        else -> "${s}s"
    }
}

/** `12 s ago`, `3 min ago`, `5 h ago`, `2 d ago`; `just now` under a second or for a time ahead. */
fun relativeAge(thenMs: Long, nowMs: Long): String {
    val s = (nowMs - thenMs) / 1000
    return when {
        s < 1 -> "just now"
        s < 60 -> "$s s ago"
        s < 3_600 -> "${s / 60} min ago"
        s < 86_400 -> "${s / 3_600} h ago"
        else -> "${s / 86_400} d ago"
    }
}
