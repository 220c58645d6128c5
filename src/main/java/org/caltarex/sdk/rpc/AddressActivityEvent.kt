package org.caltarex.sdk.rpc

/** A transaction touching an address, with the height and hash of its block. */
data class AddressActivityEvent(val blockHeight: Long, val blockHash: String, val transaction: TxView)
