/*
 * Closes the live WebSocket session with code NORMAL when a network appears; with no session the
 * safe call does nothing.
 */
package app.torvador.gateway.relay

import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

/**
 * Called when a network becomes available: closes the current WebSocket session,
 * if any, with a normal close reason.
 */
internal suspend fun RelayClient.closeOnNetworkAvailable() {
    lastWebSocketSession?.close(CloseReason(CloseReason.Codes.NORMAL, "network changed"))
}
