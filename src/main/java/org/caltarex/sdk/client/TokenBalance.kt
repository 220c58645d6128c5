/*
 * Pairs a token id and a holder with a balance, parsed from a JSON object whose keys match the
 * property names.
 */
package org.caltarex.sdk.client

import java.math.BigInteger
import kotlinx.serialization.json.JsonElement

/**
 * Solde d'un détenteur pour un token.
 */
public data class TokenBalance(
    val tokenId: String,
    val holder: String,
    val balance: BigInteger,
) {
    public companion object {
        @JvmStatic
        public fun from(e: JsonElement?): TokenBalance {
            val o = JsonUtil.reqObj(e)
            // balance is read through big, so it is held as a whole-number BigInteger.
            return TokenBalance(
                tokenId = JsonUtil.str(o["tokenId"]),
                holder = JsonUtil.str(o["holder"]),
                balance = JsonUtil.big(o["balance"]),
            )
        }
    }
}
