package org.caltarex.jz

import kotlinx.serialization.json.JsonObject

data class WalletFile(
    val name: String,
    val kind: String,
    val address: String,
    val createdAt: String,
    /** The inner vault as the keys module made it — opaque here. */
    val vault: JsonObject,
    val path: String,
) {
    val isMnemonic get() = kind == KIND_MNEMONIC

    companion object {
        const val FORMAT = "caltarex-wallet"
        const val VERSION = 1
        const val KIND_MNEMONIC = "mnemonic"
        const val KIND_PRIVATE_KEY = "privateKey"
    }
}
