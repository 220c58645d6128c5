/*
 * Holds a token's descriptive data and parses it from JSON. from() gets an object through
 * JsonUtil.reqObj and reads each property from the key of the same name.
 */
package org.caltarex.sdk.client

import java.math.BigInteger
import kotlinx.serialization.json.JsonElement

/**
 * Token Caltarex.
 */
public data class Token(
    val tokenId: String,
    val symbol: String,
    val name: String,
    val decimals: Int,
    val cap: BigInteger,
    val totalSupply: BigInteger,
    val issuer: String,
) {
    public companion object {
        @JvmStatic
        public fun from(e: JsonElement?): Token {
            val o = JsonUtil.reqObj(e)
            // cap and totalSupply are read through big as BigInteger, and decimals is read through
            // int.
            return Token(
                tokenId = JsonUtil.str(o["tokenId"]),
                symbol = JsonUtil.str(o["symbol"]),
                name = JsonUtil.str(o["name"]),
                decimals = JsonUtil.int(o["decimals"]),
                cap = JsonUtil.big(o["cap"]),
                totalSupply = JsonUtil.big(o["totalSupply"]),
                issuer = JsonUtil.str(o["issuer"]),
            )
        }
    }
}
