package app.torvador.gateway.server.auth

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.basic

/**
 * Registers the "auth-basic" provider that the native routes name; each request's credentials are
 * checked against the store.
 */
fun Application.installBasicAuth(store: CredentialsStore) {
    install(Authentication) {
        basic("auth-basic") {
            realm = "TorvaDor Gateway"
            validate { credentials ->
                if (store.verify(credentials.name, credentials.password)) UserIdPrincipal(credentials.name) else null
            }
        }
    }
}
