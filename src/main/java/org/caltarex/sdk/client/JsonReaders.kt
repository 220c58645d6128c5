/*
 * Thin internal wrappers that hand every read to JsonUtil, each with a field name that defaults to
 * "value" when the caller gives none. The plain forms return non-null String, Long, Int,
 * BigDecimal, Boolean, JsonObject or JsonArray, while the opt forms return nullable values. Where
 * a top-level function and an extension share a name, both compile to the same JVM signature, so
 * @JvmName gives the extension a separate one. Functions that exist only as extensions need no
 * such rename.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Top-level JSON readers over [JsonUtil], usable as `f(e)` and as `e.f()`.

internal fun reqObj(e: JsonElement?, field: String = "value"): JsonObject = JsonUtil.reqObj(e, field)
internal fun reqArr(e: JsonElement?, field: String = "value"): JsonArray = JsonUtil.reqArr(e, field)
internal fun str(e: JsonElement?, field: String = "value"): String = JsonUtil.str(e, field)
@JvmName("strOf") internal fun JsonElement?.str(field: String = "value"): String = JsonUtil.str(this, field)
internal fun long(e: JsonElement?, field: String = "value"): Long = JsonUtil.long(e, field)
@JvmName("longOf") internal fun JsonElement?.long(field: String = "value"): Long = JsonUtil.long(this, field)
internal fun JsonElement?.int(field: String = "value"): Int = JsonUtil.int(this, field)
internal fun dec(e: JsonElement?, field: String = "value"): BigDecimal = JsonUtil.dec(e, field)
@JvmName("decOf") internal fun JsonElement?.dec(field: String = "value"): BigDecimal = JsonUtil.dec(this, field)
internal fun JsonElement?.bool(field: String = "value"): Boolean = JsonUtil.bool(this, field)
internal fun optStr(e: JsonElement?): String? = JsonUtil.optStr(e)
@JvmName("optStrOf") internal fun JsonElement?.optStr(): String? = JsonUtil.optStr(this)
internal fun JsonElement?.optLong(): Long? = JsonUtil.optLong(this)
internal fun JsonElement?.optInt(): Int? = JsonUtil.optInt(this)
internal fun optBool(e: JsonElement?): Boolean? = JsonUtil.optBool(e)
