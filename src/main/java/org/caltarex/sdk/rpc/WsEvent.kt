/*
 * Sealed, so a when over WsEvent is exhaustive; Open is one shared object with no data.
 */
package org.caltarex.sdk.rpc

/** WebSocket connection lifecycle events. */
public sealed class WsEvent {
    public object Open : WsEvent()
    public data class Closed(val code: Int?, val reason: String?, val willReconnect: Boolean) : WsEvent()
    public data class Error(val error: Throwable) : WsEvent()
    public data class Resubscribed(val count: Int) : WsEvent()
}
