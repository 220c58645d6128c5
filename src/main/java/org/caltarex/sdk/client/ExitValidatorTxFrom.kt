package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class ExitValidatorTxFrom(private val receiver: ExitValidatorTx.Companion) : (JsonElement) -> ExitValidatorTx? {
    override fun invoke(p1: JsonElement): ExitValidatorTx? {
        return receiver.from(p1)
    }
}
