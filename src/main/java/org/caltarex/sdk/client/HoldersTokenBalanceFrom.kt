package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class HoldersTokenBalanceFrom(private val receiver: TokenBalance.Companion) : (JsonElement) -> TokenBalance? {
    override fun invoke(p1: JsonElement): TokenBalance? {
        return receiver.from(p1)
    }
}
