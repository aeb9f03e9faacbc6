/*
 * Answers GET /sms/status in an SMS.ru-style JSON shape. After the auth check it reads sms_id,
 * loads the message from the repository and maps its local status to an SMS.ru code and text. A
 * missing or unknown id ends early with an ERROR body, and every reply goes through
 * SmsRuResponse.respond.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.data.repository.MessageRepository

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import java.time.Instant

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Flat cost of one message, reported by the status and cost routes. */
const val DEFAULT_SMS_COST = 1.5

fun Route.smsRuStatusRoute(
    credentialsStore: SmsRuCredentialsStore,
    messageRepository: MessageRepository,
) {
    route("/sms/status") {
        get {
            // If the auth helper returns false, the handler stops here without building a body.
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            val smsId = call.request.queryParameters["sms_id"]
            // A value of only whitespace is treated the same as an absent parameter.
            if (smsId.isNullOrBlank()) {
                val body = buildJsonObject {
                    put("status", "ERROR")
                    put("status_code", 200)
                    put("status_text", "missing sms_id")
                }
                SmsRuResponse.respond(call, 200, "missing sms_id", body)
                return@get
            }

            val entity = messageRepository.getById(smsId)
            if (entity == null) {
                val body = buildJsonObject {
                    put("status", "ERROR")
                    put("status_code", 200)
                    put("status_text", "sms_id not found")
                    put("sms_id", smsId)
                }
                SmsRuResponse.respond(call, 200, "sms_id not found", body)
                return@get
            }

            // Map the local message status to an SMS.ru status code
            val (smsStatus, smsRuCode) = when (entity.status) {
                "delivered" -> "delivered" to SmsRuCodes.DELIVERED
                "sent" -> "sent" to SmsRuCodes.SENT
                "queued" -> "queued" to SmsRuCodes.OK
                "failed" -> "failed" to SmsRuCodes.SERVER_ERROR
                else -> "unknown" to SmsRuCodes.SERVER_ERROR
            }

            // The local status must match one of the four strings exactly, so any other value,
            // even with different casing, is reported as "unknown" with SERVER_ERROR.
            val body = buildJsonObject {
                // The top-level status comes from the mapped code: a code in 100..199 gives "OK"
                // and any other code gives "ERROR".
                put("status", if (smsRuCode in 100..199) "OK" else "ERROR")
                put("status_code", smsRuCode)
                put("sms_id", smsId)
                put("status_text", smsStatus)
                put("cost", DEFAULT_SMS_COST)
                put("send_time", Instant.ofEpochMilli(entity.createdAt).toString())
                // delivered_at is added only when the entity has a delivery time, and both
                // timestamps are epoch milliseconds printed as ISO-8601 UTC instants.
                entity.deliveredAt?.let {
                    put("delivered_at", Instant.ofEpochMilli(it).toString())
                }
            }
            SmsRuResponse.respond(call, 100, body = body)
        }
    }
}
