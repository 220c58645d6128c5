package org.caltarex.sdk.client

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Top-level JSON readers over [JsonUtil], usable as `f(e)` and as `e.f()`.

internal fun reqObj(e: JsonElement?, field: String = "value"): JsonObject = JsonUtil.reqObj(e, field)
@JvmName("reqObjOf") internal fun JsonElement?.reqObj(field: String = "value"): JsonObject = JsonUtil.reqObj(this, field)
internal fun reqArr(e: JsonElement?, field: String = "value"): JsonArray = JsonUtil.reqArr(e, field)
@JvmName("reqArrOf") internal fun JsonElement?.reqArr(field: String = "value"): JsonArray = JsonUtil.reqArr(this, field)
internal fun str(e: JsonElement?, field: String = "value"): String = JsonUtil.str(e, field)
@JvmName("strOf") internal fun JsonElement?.str(field: String = "value"): String = JsonUtil.str(this, field)
internal fun long(e: JsonElement?, field: String = "value"): Long = JsonUtil.long(e, field)
@JvmName("longOf") internal fun JsonElement?.long(field: String = "value"): Long = JsonUtil.long(this, field)
internal fun int(e: JsonElement?, field: String = "value"): Int = JsonUtil.int(e, field)
@JvmName("intOf") internal fun JsonElement?.int(field: String = "value"): Int = JsonUtil.int(this, field)
internal fun dec(e: JsonElement?, field: String = "value"): BigDecimal = JsonUtil.dec(e, field)
@JvmName("decOf") internal fun JsonElement?.dec(field: String = "value"): BigDecimal = JsonUtil.dec(this, field)
internal fun bool(e: JsonElement?, field: String = "value"): Boolean = JsonUtil.bool(e, field)
@JvmName("boolOf") internal fun JsonElement?.bool(field: String = "value"): Boolean = JsonUtil.bool(this, field)
internal fun big(e: JsonElement?, field: String = "value"): BigInteger = JsonUtil.big(e, field)
@JvmName("bigOf") internal fun JsonElement?.big(field: String = "value"): BigInteger = JsonUtil.big(this, field)
internal fun optStr(e: JsonElement?): String? = JsonUtil.optStr(e)
@JvmName("optStrOf") internal fun JsonElement?.optStr(): String? = JsonUtil.optStr(this)
internal fun optLong(e: JsonElement?): Long? = JsonUtil.optLong(e)
@JvmName("optLongOf") internal fun JsonElement?.optLong(): Long? = JsonUtil.optLong(this)
internal fun optInt(e: JsonElement?): Int? = JsonUtil.optInt(e)
@JvmName("optIntOf") internal fun JsonElement?.optInt(): Int? = JsonUtil.optInt(this)
internal fun optDec(e: JsonElement?): BigDecimal? = JsonUtil.optDec(e)
@JvmName("optDecOf") internal fun JsonElement?.optDec(): BigDecimal? = JsonUtil.optDec(this)
internal fun optBool(e: JsonElement?): Boolean? = JsonUtil.optBool(e)
@JvmName("optBoolOf") internal fun JsonElement?.optBool(): Boolean? = JsonUtil.optBool(this)
internal fun optBig(e: JsonElement?): BigInteger? = JsonUtil.optBig(e)
@JvmName("optBigOf") internal fun JsonElement?.optBig(): BigInteger? = JsonUtil.optBig(this)
