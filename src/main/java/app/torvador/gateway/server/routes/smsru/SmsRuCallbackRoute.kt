/*
 * Registers three GET endpoints under /sms/callback that add, delete and list callback URLs,
 * stored as webhook entities with the fixed event "sms:received". Each handler first checks sms.ru
 * credentials and stops if the check fails. Errors are answered through SmsRuResponse.respond with
 * code 200 and a JSON body whose status is ERROR. Success uses SmsRuCodes.OK. The add and list
 * handlers use the same event string, so only callbacks saved here appear in the list.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.data.entity.WebhookEntity
import app.torvador.gateway.data.repository.WebhookRepository
import app.torvador.gateway.server.routes.native_.validateWebhookUrl
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * sms.ru callback management.
 *
 * Callback URLs map to TorvaDor's existing WebhookEntity / WebhookRepository,
 * with a fixed event "sms:received".
 *
 * Endpoints:
 *   GET /sms/callback/add?url=…   → respond(100)
 *   GET /sms/callback/del?id=…    → respond(100) | error "callback not found"
 *   GET /sms/callback/get         → respond(100, callbacks=[…])
 */
fun Route.smsRuCallbackRoute(
    credentialsStore: SmsRuCredentialsStore,
    webhookRepository: WebhookRepository,
) {
    route("/sms/callback") {

        get("/add") {
            // A false result ends the handler, and nothing more is written here.
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            val url = call.request.queryParameters["url"]
            // Both an absent parameter and a blank one, such as "url= ", get the "missing url"
            // error before any validation runs.
            if (url.isNullOrBlank()) {
                SmsRuResponse.respond(
                    call, 200, "missing url",
                    buildJsonObject {
                        put("status", "ERROR")
                        put("status_code", 200)
                        put("status_text", "missing url")
                    }
                )
                return@get
            }
            // Rejection is signalled by IllegalArgumentException, whose message becomes the status
            // text, or "invalid url" when the message is null. No other exception type is caught
            // here.
            try {
                validateWebhookUrl(url)
            } catch (e: IllegalArgumentException) {
                SmsRuResponse.respond(
                    call, 200, e.message ?: "invalid url",
                    buildJsonObject {
                        put("status", "ERROR")
                        put("status_code", 200)
                        put("status_text", e.message ?: "invalid url")
                    }
                )
                return@get
            }

            // The id is "cb_" plus a random UUID, and clients pass this value back to /del.
            val id = "cb_${UUID.randomUUID()}"
            // The event string must match the one used by listByEvent in /get, or the new callback
            // would not be listed.
            webhookRepository.save(
                WebhookEntity(
                    id = id,
                    url = url,
                    event = "sms:received",
                    secret = null,
                    createdAt = System.currentTimeMillis(),
                )
            )
            SmsRuResponse.respond(call, SmsRuCodes.OK)
        }

        get("/del") {
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            val id = call.request.queryParameters["id"]
            if (id.isNullOrBlank()) {
                SmsRuResponse.respond(
                    call, 200, "missing id",
                    buildJsonObject {
                        put("status", "ERROR")
                        put("status_code", 200)
                        put("status_text", "missing id")
                    }
                )
                return@get
            }
            // Deletion goes by id alone, with no event check. The Boolean result decides between
            // OK and "callback not found".
            if (webhookRepository.deleteById(id)) {
                SmsRuResponse.respond(call, SmsRuCodes.OK)
            } else {
                SmsRuResponse.respond(
                    call, 200, "callback not found",
                    buildJsonObject {
                        put("status", "ERROR")
                        put("status_code", 200)
                        put("status_text", "callback not found")
                    }
                )
            }
        }

        get("/get") {
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get

            // With no matching webhooks, the reply is still status OK with an empty callbacks
            // array.
            val callbacks = webhookRepository.listByEvent("sms:received")
                .map { w ->
                    buildJsonObject {
                        put("id", w.id)
                        put("url", w.url)
                        put("event", w.event)
                    }
                }
            val body = buildJsonObject {
                put("status", "OK")
                put("status_code", 100)
                put("callbacks", JsonArray(callbacks))
            }
            SmsRuResponse.respond(call, SmsRuCodes.OK, body = body)
        }
    }
}
