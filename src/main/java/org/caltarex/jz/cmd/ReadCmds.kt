/*
 * Helpers that turn Kotlin values into a JSON array, validate and lowercase addresses, and
 * recognize 64-hex-digit hashes.
 */
package org.caltarex.jz.cmd

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException

/**
 * Numbers and booleans stay typed, null becomes JSON null, and anything else is stringified, so
 * params(5, null, "a") gives [5, null, "a"].
 */
internal fun params(vararg v: Any?) = buildJsonArray {
    v.forEach {
        add(
            when (it) {
                null -> JsonNull
                is Number -> JsonPrimitive(it)
                is Boolean -> JsonPrimitive(it)
                else -> JsonPrimitive(it.toString())
            }
        )
    }
}

internal fun JzContext.requireAddress(a: String): String {
    // Invalid input fails with a usage-coded JzException before any lowercasing.
    if (!keys.isValidAddress(a)) throw JzException(ExitCodes.USAGE, "address", "not a valid address: $a")
    return a.lowercase()
}

internal fun isHash(s: String): Boolean {
    val hex = s.removePrefix("0x")
    // Only a lowercase "0x" prefix is stripped, so a 66-character "0x"-prefixed string passes
    // while 63 or 65 digits fail.
    return hex.length == 64 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
}
