/*
 * Groups an address, its checksum form, and hex public and private keys.
 */
package org.caltarex.jz.api

data class KeyInfo(
    val address: String,
    val checksumAddress: String,
    val publicKeyHex: String,
    val privateKeyHex: String,
)
