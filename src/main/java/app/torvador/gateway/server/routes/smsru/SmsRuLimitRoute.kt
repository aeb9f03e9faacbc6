/*
 * Registers an authenticated GET /sms/limit handler that reports a fixed limit and the count of
 * outbound messages since local midnight, then lets SmsRuResponse pick JSON or plain text from the
 * json query parameter.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.data.repository.MessageRepository
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.ZoneId

const val DAILY_LIMIT = 1000

/**
 * `GET /sms/limit` — daily quota. Outbound messages counted since local
 * midnight are reported as "used_today".
 *
 * Response: `{"status":"OK","status_code":100,"limit":1000,"used_today":<n>}`.
 */
fun Route.smsRuLimitRoute(
    credentialsStore: SmsRuCredentialsStore,
    messageRepository: MessageRepository,
) {
    route("/sms/limit") {
        get {
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get
            val zone = ZoneId.systemDefault()
            // Midnight of today in the system default zone, as epoch milliseconds; the counted
            // window starts here.
            val startOfDayMs = LocalDate.now(zone)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
            val used = messageRepository.count(
                "outbound",
                null,
                startOfDayMs,
                null,
            )
            val body = buildJsonObject {
                put("status", "OK")
                put("status_code", 100)
                put("limit", DAILY_LIMIT)
                put("used_today", used)
            }
            // Without ?json=1 the client sees only 100 and balance=0, because this body has no
            // balance key.
            SmsRuResponse.respond(call, 100, body = body)
        }
    }
}
