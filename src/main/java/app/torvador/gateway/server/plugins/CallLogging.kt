package app.torvador.gateway.server.plugins

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.request.path

/**
 * Paths are matched by prefix, so any path beginning with "/v1/health" is also left out of the call
 * log.
 */
fun Application.installCallLogging() {
    install(CallLogging) {
        // /health requests are not logged.
        filter { call -> !call.request.path().startsWith("/v1/health") }
    }
}
