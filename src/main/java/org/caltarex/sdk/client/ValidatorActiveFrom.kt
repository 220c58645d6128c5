package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class ValidatorActiveFrom(private val receiver: Validator.Companion) : (JsonElement) -> Validator? {
    override fun invoke(p1: JsonElement): Validator? {
        return receiver.from(p1)
    }
}
