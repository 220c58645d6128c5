package org.caltarex.jz.cmd

import org.caltarex.jz.api.KeyOps

private fun KeyOps.fromPrivateKeyOrPublic(hex: String): String {
    return this.addressOfPublicKey(hex)
}
