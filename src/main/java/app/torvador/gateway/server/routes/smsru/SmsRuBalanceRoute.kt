/*
 * Serves GET /sms/balance, answering authenticated requests with a JSON body holding status OK,
 * code 100 and a constant balance.
 */
package app.torvador.gateway.server.routes.smsru

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Route.smsRuBalanceRoute(credentialsStore: SmsRuCredentialsStore) {
    route("/sms/balance") {
        get {
            // Stops when the auth check fails, so no balance body is sent.
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            // Fixed balance value reported to SMS.ru-compatible clients
            val body = buildJsonObject {
                put("status", "OK")
                put("status_code", 100)
                put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
            }

            // This 100 matches the body's status_code field.
            SmsRuResponse.respond(call, 100, body = body)
        }
    }
}
