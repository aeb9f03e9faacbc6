package app.torvador.gateway.server.routes.smsru

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Renders SMS.ru-shaped responses. Defaults to a plain-text body; callers may
 * pass an explicit JSON [body] when a richer payload is needed.
 */
internal object SmsRuResponse {

    /** True when the request explicitly asked for JSON via `?json=1`. */
    fun wantsJson(call: ApplicationCall): Boolean =
        call.request.queryParameters["json"] == "1"

    suspend fun respond(
        call: ApplicationCall,
        statusCode: Int,
        statusText: String? = null,
        body: JsonObject = defaultBody(statusCode, statusText),
    ) {
        // Only the exact value "1" selects JSON. "true", "yes" or a missing parameter all fall
        // back to plain text.
        if (wantsJson(call)) {
            call.respondText(
                Json.encodeToString(JsonObject.serializer(), body),
                ContentType.Application.Json,
            )
        } else {
            // Plain-text response: status code, a zero-padded id derived from
            // the status code, then the balance line (or 0 when absent).
            val balance = (body["balance"] as? JsonPrimitive)?.content ?: "0"
            // For example, statusCode 100 renders "100\n000000-00000100\nbalance=0". Codes longer
            // than eight digits are not padded or cut.
            call.respondText(
                "$statusCode\n000000-${statusCode.toString().padStart(8, '0')}\nbalance=$balance",
                ContentType.Text.Plain,
            )
        }
    }

    fun defaultBody(statusCode: Int, statusText: String?): JsonObject = buildJsonObject {
        // Only 1xx codes count as success. Zero, negative and 2xx-or-higher codes all report
        // ERROR.
        put("status", if (statusCode in 100..199) "OK" else "ERROR")
        put("status_code", statusCode)
        if (statusText != null) put("status_text", statusText)
    }
}
