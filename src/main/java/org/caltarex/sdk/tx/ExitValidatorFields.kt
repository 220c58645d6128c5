/*
 * Supplies a one-entry body mapping validatorKey to the given key.
 */
package org.caltarex.sdk.tx

public data class ExitValidatorFields(val validatorKey: String) : TxFields() {
    override fun toBody(): Map<String, Any> = mapOf("validatorKey" to validatorKey)
}
