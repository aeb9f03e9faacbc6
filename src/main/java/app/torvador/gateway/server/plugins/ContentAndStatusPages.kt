package app.torvador.gateway.server.plugins

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import kotlinx.serialization.json.Json

/**
 * JSON bodies with default Json settings (defaults are not written; unknown keys in requests are
 * ignored), and the error handlers of [ContentAndStatusPagesInstaller].
 */
fun Application.installContentAndStatusPages() {
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true })
    }
    install(StatusPages) {
        ContentAndStatusPagesInstaller(this)
    }
}
