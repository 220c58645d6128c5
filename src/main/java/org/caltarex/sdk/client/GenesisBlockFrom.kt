package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class GenesisBlockFrom(private val receiver: GenesisBlock.Companion) : (JsonElement) -> GenesisBlock? {
    override fun invoke(p1: JsonElement): GenesisBlock? {
        return receiver.from(p1)
    }
}
