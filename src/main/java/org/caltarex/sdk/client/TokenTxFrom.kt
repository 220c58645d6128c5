package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class TokenTxFrom(private val receiver: TokenTx.Companion) : (JsonElement) -> TokenTx? {
    override fun invoke(p1: JsonElement): TokenTx? {
        return receiver.from(p1)
    }
}
