package org.caltarex.sdk.tx

/**
 * The typed body fields of a transaction, as a sealed family of
 * [TransferFields] and [TokenFields].
 *
 * Each variant renders its **present** fields through [toBody]:
 *
 * - [TransferFields.data] — omitted when `null`.
 * - [TokenFields] — `tokenId`/`symbol`/`name` omitted when `""`;
 *   `cap`/`amount`/`recipient` omitted when `null`.
 */
sealed class TxFields {

    /**
     * Renders this variant's present fields as the body-data map.
     *
     * @return a new map containing only the fields this transaction's body
     *   carries.
     */
    abstract fun toBody(): Map<String, Any>
}
