/*
 * Turns a JSON chain-spec object into an immutable value holding network identity, timing,
 * validator, reward, fee and supply settings. The companion's from method gets the object from the
 * element through JsonUtil. It then reads each key with the JsonUtil reader that matches the
 * property's Kotlin type and passes the results to the constructor by position.
 */
package org.caltarex.sdk.rpc

import java.math.BigDecimal
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.JsonUtil

/**
 * As a data class, its equality, hashing, toString and copy cover all 21 properties; reward, fee
 * and supply values are BigDecimal.
 */
public data class ChainSpecView(
    public val networkId: String,
    public val digest: String,
    public val epochHeight: Long,
    public val timeSlotDurationMs: Long,
    public val timeSlotIntervalMs: Long,
    public val slotPeriodMs: Long,
    public val validatorsCount: Int,
    public val rotatingProducerSeats: Int,
    public val blockCapacity: Int,
    public val rewardBlock: BigDecimal,
    public val rewardHalvingPeriod: Long,
    public val rewardTailFloor: BigDecimal,
    public val treasuryFeeShareBps: Int,
    public val minimumFee: BigDecimal,
    public val validatorRegistrationFee: BigDecimal,
    public val validatorDeposit: BigDecimal,
    public val tokenCreateFee: BigDecimal,
    public val tokenActivationHeight: Long,
    public val maxSupply: BigDecimal,
    public val treasuryAddress: String,
    public val amountScale: Int
) {
    /**
     * JvmStatic lets Java callers write ChainSpecView.from(element) without going through
     * Companion.
     */
    public companion object {
        /** Parse a chain-spec object from JSON. */
        @JvmStatic public fun from(e: JsonElement?): ChainSpecView {
            val o = JsonUtil.reqObj(e, "chainSpec")
            // Arguments are positional, so their order must match the constructor's parameters
            // exactly. Swapping two entries of the same type, such as timeSlotDurationMs and
            // timeSlotIntervalMs, would still compile but would store each value in the wrong
            // property.
            return ChainSpecView(
                JsonUtil.str(o["networkId"]),
                JsonUtil.str(o["digest"]),
                JsonUtil.long(o["epochHeight"]),
                JsonUtil.long(o["timeSlotDurationMs"]),
                JsonUtil.long(o["timeSlotIntervalMs"]),
                JsonUtil.long(o["slotPeriodMs"]),
                JsonUtil.int(o["validatorsCount"]),
                JsonUtil.int(o["rotatingProducerSeats"]),
                JsonUtil.int(o["blockCapacity"]),
                JsonUtil.dec(o["rewardBlock"]),
                JsonUtil.long(o["rewardHalvingPeriod"]),
                JsonUtil.dec(o["rewardTailFloor"]),
                JsonUtil.int(o["treasuryFeeShareBps"]),
                JsonUtil.dec(o["minimumFee"]),
                JsonUtil.dec(o["validatorRegistrationFee"]),
                JsonUtil.dec(o["validatorDeposit"]),
                JsonUtil.dec(o["tokenCreateFee"]),
                JsonUtil.long(o["tokenActivationHeight"]),
                JsonUtil.dec(o["maxSupply"]),
                JsonUtil.str(o["treasuryAddress"]),
                JsonUtil.int(o["amountScale"])
            )
        }
    }
}
