package org.caltarex.jz.config

/**
 * A named network in the config: the node REST endpoint, plus an optional
 * network id, RPC and WebSocket endpoints and node directory.
 */
data class Profile(
    val name: String,
    val node: String,
    val networkId: String?,
    val rpc: String? = null,
    val ws: String? = null,
    val nodeDir: String? = null,
)
