package app.torvador.gateway.server.plugins

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS

/** Any http origin in the 10.x and 192.168.x LAN ranges, on any port. */
private val lanOrigin = Regex("http://(10(\\.\\d{1,3}){3}|192\\.168(\\.\\d{1,3}){2})(:\\d+)?")

/**
 * Allows browser requests from local and certain LAN hosts.
 */
fun Application.installCors() {
    install(CORS) {
        allowHost("localhost", schemes = listOf("http", "https"))
        allowHost("127.0.0.1", schemes = listOf("http", "https"))
        allowOrigins { lanOrigin.matches(it) }
        allowMethod(HttpMethod.Options)
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Put)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Patch)
        allowHeader(HttpHeaders.Authorization)
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Accept)
        // With credentials allowed, CORS answers echo the specific origin rather than a wildcard,
        // so each browser origin must be allowed above.
        allowCredentials = true
        // Browsers may cache a preflight answer for one hour before asking again.
        maxAgeInSeconds = 3600
    }
}
