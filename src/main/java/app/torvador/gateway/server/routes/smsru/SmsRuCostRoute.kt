/*
 * Handles GET /sms/cost: after auth, it splits 'to' on commas, keeps the numbers E164 accepts, and
 * replies with the part count and cost, or with a 202 error body when 'to' is missing or has no
 * valid numbers.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.core.E164
import app.torvador.gateway.server.routes.smsru.SmsRuAuth.requireSmsRuAuth
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** GET /sms/cost — estimates the message parts and cost for the given recipients. */
fun Route.smsRuCostRoute(credentialsStore: SmsRuCredentialsStore) {
    route("/sms/cost") {
        get {
            // A false result ends the handler here.
            if (!requireSmsRuAuth(this, credentialsStore)) return@get
            val to = call.request.queryParameters["to"]
            val msg = call.request.queryParameters["msg"].orEmpty()
            if (to.isNullOrBlank()) {
                SmsRuResponse.respond(call, 202, "missing 'to'", buildJsonObject {
                    put("status", "ERROR"); put("status_code", 202); put("status_text", "missing 'to'")
                })
                return@get
            }
            // Blank or invalid entries are dropped without an error.
            val recipients = to.split(',').map { it.trim() }.filter { E164.isValid(it) }
            if (recipients.isEmpty()) {
                SmsRuResponse.respond(call, 202, "no valid recipients in 'to'", buildJsonObject {
                    put("status", "ERROR"); put("status_code", 202); put("status_text", "no valid recipients in 'to'")
                })
                return@get
            }
            val partsPerNumber = estimateParts(msg)
            // Each recipient gets the same part count; 2 parts to 3 numbers gives sms_count 6.
            val cost = partsPerNumber * DEFAULT_SMS_COST * recipients.size
            val body = buildJsonObject {
                put("status", "OK")
                put("status_code", 100)
                put("cost", cost)
                put("sms_count", partsPerNumber * recipients.size)
            }
            SmsRuResponse.respond(call, 100, body = body)
        }
    }
}

fun estimateParts(text: String): Int {
    // Empty text means zero parts, so cost is 0.
    if (text.isEmpty()) return 0
    val isAscii = text.all { it.code < 128 }
    // One non-ASCII character switches the whole text to 70 characters a part.
    val perSegment = if (isAscii) 160 else 70
    // Ceiling division: 160 ASCII characters give 1 part, 161 give 2.
    return ((text.length - 1) / perSegment) + 1
}
