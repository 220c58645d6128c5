package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class RewardTxFrom(private val receiver: RewardTx.Companion) : (JsonElement) -> RewardTx? {
    override fun invoke(p1: JsonElement): RewardTx? {
        return receiver.from(p1)
    }
}
