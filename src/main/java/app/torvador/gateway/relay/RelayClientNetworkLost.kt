/*
 * Closes the live WebSocket session with code NORMAL when the network drops; a null
 * lastWebSocketSession makes this a no-op.
 */
package app.torvador.gateway.relay

import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

/**
 * Called when the network is lost: closes the current WebSocket session, if any,
 * with a normal close reason.
 */
internal suspend fun RelayClient.closeOnNetworkLost() {
    lastWebSocketSession?.close(CloseReason(CloseReason.Codes.NORMAL, "network lost"))
}
