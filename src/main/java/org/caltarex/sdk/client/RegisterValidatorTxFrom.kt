package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class RegisterValidatorTxFrom(private val receiver: RegisterValidatorTx.Companion) : (JsonElement) -> RegisterValidatorTx? {
    override fun invoke(p1: JsonElement): RegisterValidatorTx? {
        return receiver.from(p1)
    }
}
