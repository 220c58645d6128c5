package org.caltarex.sdk.rpc

/** Subscription handle — call [unsubscribe] to stop the stream. */
class Subscription internal constructor(
    private val live: CaltarexRpcWs.LiveSub,
    private val ws: CaltarexRpcWs,
) {
    val id: String get() = live.id
    val kind: String get() = live.kind
    fun unsubscribe(): Boolean = ws.unsubscribe(live)
}
