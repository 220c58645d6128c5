package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class ValidatorViewFrom(private val receiver: ValidatorView.Companion) : (JsonElement) -> ValidatorView? {
    override fun invoke(p1: JsonElement): ValidatorView? {
        return receiver.from(p1)
    }
}
