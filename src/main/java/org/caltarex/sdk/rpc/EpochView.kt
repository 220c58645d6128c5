/*
 * Turns an RPC JSON element describing epoch consensus state into an immutable EpochView. The
 * companion's from method reads the element as an object through reqObj, then converts each field
 * with the client package's typed readers.
 */
package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.int
import org.caltarex.sdk.client.long
import org.caltarex.sdk.client.optStr
import org.caltarex.sdk.client.reqArr
import org.caltarex.sdk.client.reqObj
import org.caltarex.sdk.client.str

/**
 * The current epoch-based-consensus state as reported over RPC.
 */
data class EpochView(
    val index: Long,
    val genesisHeight: Long,
    val genesisHash: String,
    val startTimestamp: Long,
    val epochHeight: Long,
    val nextGenesisHeight: Long,
    val slotPeriodMs: Long,
    val currentSlot: Long,
    /** null when the node reports no current slot owner */
    val currentSlotOwner: String?,
    val activeAnchorCount: Int,
    val validators: List<String>,
) {
    companion object {
        @JvmStatic
        fun from(e: JsonElement?): EpochView {
            // The label "epoch" goes to reqObj with the element; every later lookup reads this
            // object.
            val o = reqObj(e, "epoch")
            // Only currentSlotOwner is read with optStr, matching its nullable type; validators
            // comes through reqArr, each element mapped by str, keeping the JSON array order.
            return EpochView(
                index = o["index"].long(),
                genesisHeight = o["genesisHeight"].long(),
                genesisHash = o["genesisHash"].str(),
                startTimestamp = o["startTimestamp"].long(),
                epochHeight = o["epochHeight"].long(),
                nextGenesisHeight = o["nextGenesisHeight"].long(),
                slotPeriodMs = o["slotPeriodMs"].long(),
                currentSlot = o["currentSlot"].long(),
                currentSlotOwner = o["currentSlotOwner"].optStr(),
                activeAnchorCount = o["activeAnchorCount"].int(),
                validators = reqArr(o["validators"]).map { it.str() },
            )
        }
    }
}
