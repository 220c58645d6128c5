/*
 * Supplies a two-entry body; amount is passed on as the given String, never parsed.
 */
package org.caltarex.sdk.tx

public data class RegisterValidatorFields(val amount: String, val validatorKey: String) : TxFields() {
    override fun toBody(): Map<String, Any> = mapOf("amount" to amount, "validatorKey" to validatorKey)
}
