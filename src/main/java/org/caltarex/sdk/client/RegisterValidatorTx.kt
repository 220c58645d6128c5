/*
 * Parses a validator-registration transaction from a JSON object, filling the shared BaseTx
 * fields, an optional block hash, the validator key and an amount.
 */
package org.caltarex.sdk.client

import java.math.BigDecimal
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonElement

/**
 * RegisterValidatorTx — TX d'enregistrement d'un validateur. Le champ de clé peut
 * s'appeler nodeKey ou validatorKey — les deux sont acceptés.
 */
data class RegisterValidatorTx(
    override val hash: String,
    override val timestamp: Long,
    override val fee: BigDecimal,
    override val senderAddress: String,
    override val senderSignature: String,
    override val senderPublicKey: String,
    override val blockHash: String?,
    val validatorKey: String,
    val amount: BigDecimal
) : BaseTx() {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): RegisterValidatorTx {
            val o = JsonUtil.reqObj(e, "tx")
            // nodeKey wins when both keys are present, and validatorKey is used only when the
            // object has no nodeKey entry; a JSON null stored under nodeKey is still a non-null
            // JsonNull element, so it is chosen over validatorKey.
            return RegisterValidatorTx(
                JsonUtil.str(o["hash"]), JsonUtil.long(o["timestamp"]), JsonUtil.dec(o["fee"]),
                JsonUtil.str(o["senderAddress"]), JsonUtil.str(o["senderSignature"]),
                JsonUtil.str(o["senderPublicKey"]), JsonUtil.optStr(o["blockHash"]),
                JsonUtil.str(o["nodeKey"] ?: o["validatorKey"], "nodeKey"),
                JsonUtil.dec(o["amount"])
            )
        }
    }
}
