/*
 * Builds one JSON object keyed by phone; codes 100–199 become OK, and status_text appears only
 * when set.
 */
package app.torvador.gateway.server.routes.smsru

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Builds the per-phone sms map keyed by recipient phone number. */
internal fun smsRuSmsMap(entries: List<SmsRuSmsEntry>): JsonObject = buildJsonObject {
    for (entry in entries) {
        // A repeated phone replaces the earlier object, so each number keeps only its last entry.
        put(entry.phone, buildJsonObject {
            put("status", if (entry.statusCode in 100..199) "OK" else "ERROR")
            put("status_code", entry.statusCode)
            put("sms_id", entry.smsId)
            if (entry.statusText != null) put("status_text", entry.statusText)
        })
    }
}
