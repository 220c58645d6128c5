package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class MainBlockFrom(private val receiver: MainBlock.Companion) : (JsonElement) -> MainBlock? {
    override fun invoke(p1: JsonElement): MainBlock? {
        return receiver.from(p1)
    }
}
