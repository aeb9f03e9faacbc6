/*
 * Sequences relay startup and shutdown. Both functions block the calling thread until connect or
 * disconnect completes or fails.
 */
package app.torvador.gateway.relay

import android.content.Context
import app.torvador.gateway.core.Logger
import kotlinx.coroutines.runBlocking

/**
 * Start/stop orchestration for the relay foreground service.
 */
object ForegroundServiceLogic {

    /**
     * Start order:
     *   1. restore the persisted SMS buffer into the registry
     *   2. start the dispatch loop
     *   3. connect the relay client
     */
    fun start(
        context: Context,
        relayClient: RelayClient,
        outgoingSmsHandler: OutgoingSmsHandler,
        outgoingSmsBuffer: OutgoingSmsBuffer,
        registry: OutgoingSmsRegistry,
    ) {
        // Restoring first means the registry already holds the buffered entries when the dispatch
        // loop begins.
        outgoingSmsBuffer.restoreInto(registry)
        outgoingSmsHandler.start()
        try {
            // A failed connect is logged and swallowed. The dispatch loop keeps running without a
            // connection.
            runBlocking { relayClient.connect() }
        } catch (e: Exception) {
            Logger.w("ForegroundServiceLogic", "start: connect() failed: ${e.message}")
        }
    }

    /**
     * Mirror of [start]. Stops the dispatch loop and disconnects the relay client.
     */
    fun stop(
        relayClient: RelayClient,
        outgoingSmsHandler: OutgoingSmsHandler,
        outgoingSmsBuffer: OutgoingSmsBuffer? = null,
    ) {
        // Dispatch halts before the client disconnects.
        outgoingSmsHandler.stop()
        outgoingSmsBuffer?.clearAll()
        try {
            runBlocking { relayClient.disconnect() }
        } catch (e: Exception) {
            Logger.w("ForegroundServiceLogic", "stop: disconnect() failed: ${e.message}")
        }
    }
}
