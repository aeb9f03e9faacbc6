/*
 * Registers an authenticated GET /sms/senders handler that turns each entry from listActiveSims()
 * into a sender object with name, carrier and active flag, then wraps them in an OK body answered
 * through SmsRuResponse.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.sms.MultiSimSelector
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `GET /sms/senders` — list active sender names. We expose one entry per
 * active SIM slot, named `TorvaDor-SIM<n>`.
 */
fun Route.smsRuSendersRoute(
    credentialsStore: SmsRuCredentialsStore,
    multiSimSelector: MultiSimSelector,
) {
    route("/sms/senders") {
        get {
            // A false result from the auth check ends the handler, and nothing more is sent from
            // here.
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            val active = multiSimSelector.listActiveSims()
            val sendersArr = buildJsonArray {
                for (info in active) {
                    add(buildJsonObject {
                        // slotIndex starts at 0, so slot 0 is named "TorvaDor-SIM1".
                        put("sender", "TorvaDor-SIM${info.slotIndex + 1}")
                        put("carrier", info.carrierName)
                        // Copied from the SIM info rather than fixed to true, so an entry can
                        // carry false.
                        put("active", info.isActive)
                    })
                }
            }
            val body = buildJsonObject {
                put("status", "OK")
                put("status_code", 100)
                put("senders", sendersArr)
            }
            // The senders array reaches the client only with ?json=1; plain text returns just 100
            // and balance=0.
            SmsRuResponse.respond(call, 100, body = body)
        }
    }
}
