package org.caltarex.sdk.client

import kotlinx.serialization.json.JsonElement

internal class TokenFrom(private val receiver: Token.Companion) : (JsonElement) -> Token? {
    override fun invoke(p1: JsonElement): Token? {
        return receiver.from(p1)
    }
}
