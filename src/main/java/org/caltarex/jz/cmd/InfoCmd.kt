/*
 * Implements the info command. It reads node info and sync state by path, and chain info and epoch
 * by RPC. It writes those four raw responses as one JSON object, then derives labelled text pairs
 * from them for ctx.out.kv. Any field that is missing is shown as "-".
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import org.caltarex.jz.JzContext
import org.caltarex.jz.out.get
import org.caltarex.jz.out.humanDuration
import org.caltarex.jz.out.int
import org.caltarex.jz.out.long
import org.caltarex.jz.out.relativeAge
import org.caltarex.jz.out.short
import org.caltarex.jz.out.str
import org.caltarex.jz.platform.Platform

class InfoCmd : CliktCommand(name = "info") {
    override fun help(context: Context) = "Node and chain overview: network, versions, tip, epoch, peers, sync state"

    /**
     * Shared JzContext supplied by a parent command; clikt fails the command if none was
     * registered.
     */
    private val ctx by requireObject<JzContext>()

    override fun run() {
        val info = ctx.chain.get("info")
        ctx.checkNode(info)
        val sync = ctx.chain.get("info/sync")
        val rpcInfo = ctx.chain.rpc("caltarex_getInfo")
        val epoch = ctx.chain.rpc("caltarex_getEpoch")

        // Each absent response is stored as JsonNull, so all four keys are always present.
        ctx.out.data(buildJsonObject {
            put("info", info ?: JsonNull)
            put("sync", sync ?: JsonNull)
            put("rpc", rpcInfo ?: JsonNull)
            put("epoch", epoch ?: JsonNull)
        })

        val tip = rpcInfo.get("tip")
        val tipTs = tip.long("timestamp")
        // Assume a 15 s slot period when the node doesn't report one
        val slotMs = epoch.long("slotPeriodMs") ?: 15_000
        val nextGenesis = epoch.long("nextGenesisHeight")
        val height = tip.long("height")
        val nodeVersion = info.str("version")

        val pairs = mutableListOf<Pair<String, String>>()
        pairs.add("node" to ctx.settings.profile.node)
        pairs.add(
            "network" to
                "${info.str("networkId").orDash()}   genesis ${info.str("genesisHash")?.short().orDash()}",
        )
        val versionText = "node ${nodeVersion.orDash()} · API ${info.str("apiVersion").orDash()} · protocol " +
            info.str("protocolVersion").orDash() +
            if (nodeVersion != null && nodeVersion != ctx.services.sdk.sdkNode) "   (jz built for ${ctx.services.sdk.sdkNode})" else ""
        pairs.add("version" to versionText)
        // Prefers the sync endpoint's status, then falls back to the info endpoint's, then "-".
        val syncStatus = sync.str("syncStatus")
            ?: info.str("syncStatus").orDash()
        // A missing stagedBlocks counts as 0, which hides the staged part.
        val stagedN = sync.int("stagedBlocks") ?: 0
        val stagedPart = if (stagedN > 0) "   staged $stagedN" else ""
        pairs.add(
            "sync" to
                "$syncStatus   tip ${sync.long("tipHeight").orDash()} / target ${sync.long("targetHeight").orDash()}$stagedPart",
        )
        val ageSuffix = if (tipTs != null) "  ${relativeAge(tipTs, Platform.nowMs())}" else ""
        pairs.add("tip" to "#${height.orDash()}  ${tip.str("hash")?.short().orDash()}$ageSuffix")
        // Time to next genesis assumes one block per slot: nextGenesis 1200, height 1000 and
        // slotMs 15000 give 200*15000/1000 = 3000 seconds for humanDuration.
        pairs.add(
            "epoch" to
                "${epoch.long("index").orDash()}   slot ${epoch.long("currentSlot").orDash()} of ${epoch.long("epochHeight").orDash()}   next genesis #${nextGenesis.orDash()}" +
                    if (nextGenesis != null && height != null) "  (in ${humanDuration((nextGenesis - height) * slotMs / 1000)})" else "",
        )
        // Yields a count only when validators is a JSON array; anything else becomes "-".
        val validatorsCount = (epoch.get("validators") as? JsonArray)?.size
        pairs.add(
            "validators" to
                "${validatorsCount.orDash()} active   slot owner ${epoch.str("currentSlotOwner")?.short().orDash()}",
        )
        // The RPC peer count wins over the sync endpoint's.
        pairs.add("peers" to (rpcInfo.int("peers") ?: sync.int("peers")).orDash())
        pairs.add("finality" to (rpcInfo.str("finality") ?: "-"))
        pairs.add("node key" to info.str("nodeKey")?.short(14, 8).orDash())

        ctx.out.kv(pairs)
    }

    /**
     * Renders any value with toString and null as "-", so every missing field reads as a dash.
     */
    private fun Any?.orDash(): String = this?.toString() ?: "-"
}
