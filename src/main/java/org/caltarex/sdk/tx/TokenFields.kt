package org.caltarex.sdk.tx

import org.caltarex.sdk.TokenOp

/**
 * The body fields of a token operation transaction.
 *
 * @property op the token operation to perform.
 * @property tokenId the asset's identifier, or `""` when not given.
 * @property symbol   the asset's symbol, or `""` when not given.
 * @property name     the asset's name, or `""` when not given.
 * @property decimals the asset's decimal places — `0` when not given.
 * @property cap      fixed-point string of the hard cap, or `null` if uncapped.
 * @property amount   fixed-point string being minted or burned, or `null`.
 * @property recipient address the minted amount goes to, or `null`.
 */
data class TokenFields(
    val op: TokenOp,
    val tokenId: String = "",
    val symbol: String = "",
    val name: String = "",
    val decimals: Int = 0,
    val cap: String? = null,
    val amount: String? = null,
    val recipient: String? = null,
) : TxFields() {

    override fun toBody(): Map<String, Any> = buildMap {
        put("op", op.code)
        // Fixed key order: optional keys appear (non-empty / non-null) in
        // tokenId, symbol, name, decimals, cap, amount, recipient order.
        // `decimals` is always present.
        if (tokenId.isNotEmpty()) put("tokenId", tokenId)
        if (symbol.isNotEmpty()) put("symbol", symbol)
        if (name.isNotEmpty()) put("name", name)
        put("decimals", decimals)
        if (cap != null) put("cap", cap)
        if (amount != null) put("amount", amount)
        if (recipient != null) put("recipient", recipient)
    }
}
