/*
 * Shares the server's start moment between the startup hook and the health routes.
 */
package app.torvador.gateway.server

import java.util.concurrent.atomic.AtomicLong

import javax.inject.Inject

/**
 * Holds the ms epoch when the Ktor ApplicationStarted event fires (construction
 * time until then). Health routes read it.
 */
class ServerStartTime @Inject constructor() {
    /**
     * AtomicLong makes the write from the startup event visible to request-handling threads.
     */
    val millis = AtomicLong(System.currentTimeMillis())
}
