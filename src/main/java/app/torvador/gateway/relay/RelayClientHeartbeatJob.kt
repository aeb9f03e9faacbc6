/*
 * Wraps heartbeatLoop for one session, so the job lives as long as that loop keeps running.
 */
package app.torvador.gateway.relay

import io.ktor.websocket.WebSocketSession

/**
 * Body of the heartbeat job launched for each WebSocket session: runs the
 * heartbeat loop on [session].
 */
internal suspend fun RelayClient.runHeartbeatJob(session: WebSocketSession) {
    heartbeatLoop(session)
}
