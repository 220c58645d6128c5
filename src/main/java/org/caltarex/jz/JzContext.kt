/*
 * Holds one command run's shared state, building settings, chain connection and wallet store
 * lazily on first use. The chain is opened from the resolved profile and timeout, and close
 * releases it only if it was opened. checkNode compares a node's reported network and version with
 * the profile and SDK.
 */
package org.caltarex.jz

import kotlinx.serialization.json.JsonElement

import org.caltarex.jz.api.ChainApi
import org.caltarex.jz.api.KeyOps
import org.caltarex.jz.api.Services
import org.caltarex.jz.config.Profiles
import org.caltarex.jz.config.Settings
import org.caltarex.jz.out.Output
import org.caltarex.jz.out.str
import org.caltarex.jz.platform.Platform

/** Per-invocation shared state. Lazy pieces only materialise when used. */
class JzContext(
    val out: Output,
    val services: Services,
    private val nodeOpt: String?,
    private val profileOpt: String?,
    val timeoutSec: Int,
    val yes: Boolean,
    val passwordFile: String?,
) {
    val settings: Settings by lazy { Profiles.resolve(nodeOpt, profileOpt) }

    /**
     * Creating the connection also records it in opened, so close can release it without forcing
     * one to be built.
     */
    val chain: ChainApi by lazy { services.chain(settings.profile, timeoutSec).also { opened = it } }
    private var opened: ChainApi? = null

    fun close() { opened?.close() }

    val keys: KeyOps get() = services.keys
    val wallets: WalletStore by lazy { WalletStore(Platform.walletsDir(), services.keys) }

    /** Verify the node reports the profile's expected network; log a node version differing from the SDK's. */
    fun checkNode(info: JsonElement?) {
        val net = str(info, "networkId")
        val expected = settings.profile.networkId
        // Fails only when both ids are present and differ; a node or profile without a network id
        // passes.
        if (net != null && expected != null && net != expected) {
            throw JzException(
                ExitCodes.NETWORK_MISMATCH, "network-mismatch",
                "node is on network '$net' but profile '${settings.profile.name}' expects '$expected'",
                "use --node URL for an ad-hoc node or fix jz.toml",
            )
        }
        val v = str(info, "version")
        // A differing node version is only logged at debug level and never fails.
        if (v != null && v != services.sdk.sdkNode) {
            out.debug("node $v, jz built for ${services.sdk.sdkNode}")
        }
    }
}
