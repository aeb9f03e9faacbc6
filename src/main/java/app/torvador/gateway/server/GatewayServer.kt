/*
 * Runs the embedded Ktor application on the CIO engine. The app's long-running component calls
 * start when the gateway starts and stop when it stops.
 */
package app.torvador.gateway.server

import android.content.Context

import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext

import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Listens on every interface (LAN clients use the native and sms.ru-compatible APIs; loopback
 * included) on the given port, [DEFAULT_PORT] unless a setting passes another one.
 */
@Singleton
class GatewayServer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var engine: ApplicationEngine? = null

    /** Starts the server without blocking; a second call while it runs does nothing. */
    @Synchronized
    fun start(port: Int = DEFAULT_PORT) {
        if (engine != null) return
        val services = EntryPointAccessors.fromApplication(context, GatewayServices::class.java)
        engine = embeddedServer(CIO, port = port, host = HOST) { module(services) }.start(wait = false)
    }

    /** Stops the server, giving running calls up to a second to finish. */
    @Synchronized
    fun stop() {
        engine?.stop(gracePeriodMillis = 1_000, timeoutMillis = 3_000)
        engine = null
    }

    companion object {
        const val DEFAULT_PORT = 8080
        const val HOST = "0.0.0.0"
    }
}
