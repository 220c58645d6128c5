package org.caltarex.sdk.client

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * JSON helpers centred on [JsonElement].
 *
 * Numbers are read with [BigDecimal] / [BigInteger] arbitrary precision, so the
 * wire decimal is preserved exactly, and nested objects survive intact.
 */
internal object JsonUtil {

    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    @JvmStatic
    fun parse(text: String): JsonElement = json.parseToJsonElement(text)

    // ----- serialization helper -----

    /** Convert a Java/Kotlin value tree to a JsonElement. */
    @JvmStatic
    fun toElement(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is java.math.BigDecimal -> JsonUnquotedLiteral(v.toPlainString())
        is java.math.BigInteger -> JsonUnquotedLiteral(v.toString())
        is Number -> JsonPrimitive(v)
        is Enum<*> -> JsonPrimitive(v.name)
        is Map<*, *> -> buildJsonObject {
            for ((k, x) in v) put(k.toString(), toElement(x))
        }
        is Iterable<*> -> buildJsonArray { for (x in v) add(toElement(x)) }
        is Array<*> -> buildJsonArray { for (x in v) add(toElement(x)) }
        else -> JsonPrimitive(v.toString())
    }

    @JvmStatic
    fun stringify(v: Any?): String = json.encodeToString(JsonElement.serializer(), toElement(v))

    /** Parses a numeric literal so it is emitted unquoted and without precision loss. */
    private fun JsonUnquotedLiteral(s: String): JsonElement = json.parseToJsonElement(s)

    // ----- element field accessors (null-safe; throw CaltarexException on shape errors) -----

    @JvmStatic
    fun obj(e: JsonElement?): JsonObject? = e as? JsonObject

    @JvmStatic
    fun reqObj(e: JsonElement?, field: String = "value"): JsonObject =
        e as? JsonObject ?: throw CaltarexException("expected object for $field, got ${describe(e)}")

    @JvmStatic
    fun reqArr(e: JsonElement?, field: String = "value"): JsonArray =
        e as? JsonArray ?: throw CaltarexException("expected array for $field, got ${describe(e)}")

    @JvmStatic
    fun str(e: JsonElement?, field: String = "value"): String =
        optStr(e) ?: throw CaltarexException("expected string for $field, got ${describe(e)}")

    @JvmStatic
    fun optStr(e: JsonElement?): String? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return if (p.isString) p.content else BigDecimal(p.content).toPlainString()
    }

    /** Arbitrary-precision decimal. Throws if absent/invalid. */
    @JvmStatic
    fun dec(e: JsonElement?, field: String = "value"): BigDecimal =
        optDec(e) ?: throw CaltarexException("expected decimal for $field, got ${describe(e)}")

    @JvmStatic
    fun optDec(e: JsonElement?): BigDecimal? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return try {
            val bd = BigDecimal(p.content)
            bd
        } catch (_: Throwable) {
            null
        }
    }

    /** int64-safe read. Throws if the number is not an exact 64-bit integer. */
    @JvmStatic
    fun long(e: JsonElement?, field: String = "value"): Long =
        optLong(e) ?: throw CaltarexException("expected integer for $field, got ${describe(e)}")

    @JvmStatic
    fun optLong(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return try {
            BigDecimal(p.content).longValueExact()
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun int(e: JsonElement?, field: String = "value"): Int = long(e, field).toInt()

    @JvmStatic
    fun optInt(e: JsonElement?): Int? = optLong(e)?.toInt()

    /** Exact integer with arbitrary magnitude (no int64 cap). */
    @JvmStatic
    fun big(e: JsonElement?, field: String = "value"): BigInteger =
        optBig(e) ?: throw CaltarexException("expected integer for $field, got ${describe(e)}")

    @JvmStatic
    fun optBig(e: JsonElement?): BigInteger? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        return try {
            BigDecimal(p.content).toBigIntegerExact()
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun bool(e: JsonElement?, field: String = "value"): Boolean =
        optBool(e) ?: throw CaltarexException("expected boolean for $field, got ${describe(e)}")

    @JvmStatic
    fun optBool(e: JsonElement?): Boolean? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull || p.isString) return null
        return p.content.toBooleanStrictOrNull()
    }

    /**
     * Numeric-preserving conversion of a [JsonElement] tree to plain Kotlin values:
     * JSON null → null; boolean → [Boolean]; string → [String]; integral number that fits a long →
     * [Long]; otherwise a [BigDecimal]; arrays → [List]; objects → [Map].
     */
    @JvmStatic
    fun toPlain(e: JsonElement?): Any? = when (e) {
        null, JsonNull -> null
        is JsonPrimitive -> {
            if (e.isString) e.content
            else e.content.toBooleanStrictOrNull() ?: run {
                val d = BigDecimal(e.content)
                if (d.scale() <= 0 && d.abs() < BigDecimal(Long.MAX_VALUE)) d.longValueExact() else d
            }
        }
        is JsonArray -> e.map { toPlain(it) }
        is JsonObject -> e.mapValues { toPlain(it.value) }
    }

    private fun describe(e: JsonElement?): String = when (e) {
        null -> "missing"
        JsonNull -> "null"
        is JsonPrimitive -> "primitive ${e.content}"
        is JsonArray -> "array"
        is JsonObject -> "object"
    }
}
