package org.caltarex.sdk.tx

/**
 * The body fields of a transfer transaction.
 *
 * @property amount the fixed-point string of amount to send.
 * @property recipientAddress the recipient's address.
 * @property data optional small payload, or `null` for none.
 */
data class TransferFields(
    val amount: String,
    val recipientAddress: String,
    val data: String? = null,
) : TxFields() {

    override fun toBody(): Map<String, Any> = buildMap {
        put("amount", amount)
        put("recipientAddress", recipientAddress)
        if (data != null) put("data", data)
    }
}
