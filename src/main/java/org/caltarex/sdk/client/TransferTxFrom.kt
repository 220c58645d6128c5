package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class TransferTxFrom(private val receiver: TransferTx.Companion) : (JsonElement) -> TransferTx? {
    override fun invoke(p1: JsonElement): TransferTx? {
        return receiver.from(p1)
    }
}
