/*
 * Serves an sms.ru-style send endpoint, where GET and POST on /sms/send both authenticate and then
 * share one handler. The handler reads the recipients, message, sender and test flag from the
 * query string. Checks run in a fixed order: empty message, no recipients, too many recipients,
 * then a message that is too long. Each valid recipient gets a fresh id; in test mode it is only
 * reported, otherwise it is stored as queued, sent, and its stored row is updated to sent or
 * failed. The per-recipient results become a JSON body or a plain-text body, depending on what the
 * client asks for.
 */
package app.torvador.gateway.server.routes.smsru

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.E164
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.sms.SmsSender
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Maximum accepted message length, in characters. */
const val MAX_MSG_CHARS = 1600

/** Maximum number of recipients in a single send call. */
const val MAX_RECIPIENTS_PER_SEND = 100

private const val TAG = "SmsRuSendRoute"

/**
 * Routes for `GET /sms/send` and `POST /sms/send`.
 *
 * Each request is authenticated via [SmsRuAuth] against [SmsRuCredentialsStore];
 * every recipient is then saved to the [MessageRepository] and dispatched via
 * the [SmsSender].
 */
fun Route.smsRuSendRoute(
    credentialsStore: SmsRuCredentialsStore,
    messageRepository: MessageRepository,
    smsSender: SmsSender,
) {
    route("/sms/send") {
        // When the auth check returns false the handler stops here, so handleSend never runs for
        // unauthenticated calls.
        get {
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@get
            handleSend(call, messageRepository, smsSender)
        }
        post {
            if (!SmsRuAuth.requireSmsRuAuth(this, credentialsStore)) return@post
            handleSend(call, messageRepository, smsSender)
        }
    }
}

private suspend fun handleSend(
    call: ApplicationCall,
    messageRepository: MessageRepository,
    smsSender: SmsSender,
) {
    // Only query parameters are read, so fields in a POST form body are not consulted.
    val params: Parameters = call.request.queryParameters
    val rawRecipients = extractRecipients(call.request)
    // A missing msg becomes an empty string, which the blank check below turns into code 203.
    val msg = params["msg"].orEmpty()
    // The sender is only echoed back in the JSON response and is never passed to SmsSender.
    val sender = params["from"]
    // Test mode needs exactly "1"; values such as "true" send for real.
    val isTest = params["test"] == "1"

    // ---- Validate ---------------------------------------------------------
    if (msg.isBlank()) {
        // The message is checked before the recipients, so a request missing both gets 203, not
        // 202.
        val body = buildJsonObject {
            put("status", "ERROR")
            put("status_code", 203)
            put("status_text", "msg is empty")
            put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
        }
        SmsRuResponse.respond(call, 203, "msg is empty", body)
        return
    }
    if (rawRecipients.isEmpty()) {
        val body = buildJsonObject {
            put("status", "ERROR")
            put("status_code", 202)
            put("status_text", "no valid 'to' recipients")
            put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
        }
        SmsRuResponse.respond(call, 202, "no valid 'to' recipients", body)
        return
    }
    // For example, 101 distinct valid numbers are rejected with 213 and the text "too many
    // recipients: 101 > 100".
    if (rawRecipients.size > MAX_RECIPIENTS_PER_SEND) {
        val plain = "too many recipients: ${rawRecipients.size} > $MAX_RECIPIENTS_PER_SEND"
        val body = buildJsonObject {
            put("status", "ERROR")
            put("status_code", 213)
            put("status_text", "too many recipients")
            put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
        }
        SmsRuResponse.respond(call, 213, plain, body)
        return
    }
    // Length counts UTF-16 characters, not SMS parts: 1600 passes and 1601 gets 205.
    if (msg.length > MAX_MSG_CHARS) {
        val plain = "msg too long: ${msg.length} chars (>$MAX_MSG_CHARS)"
        val body = buildJsonObject {
            put("status", "ERROR")
            put("status_code", 205)
            put("status_text", "msg too long")
            put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
        }
        SmsRuResponse.respond(call, 205, plain, body)
        return
    }

    // ---- Dispatch per recipient -------------------------------------------
    val results = mutableListOf<SmsRuSmsEntry>()
    // Recipients are handled one at a time in first-seen order, and each send is awaited before
    // the next starts.
    for (rawRecipient in rawRecipients) {
        // A new random id is made per recipient even in test mode, so repeated test calls never
        // reuse ids.
        val smsId = "msg_${UUID.randomUUID()}"
        // Test mode touches neither the repository nor the sender and always reports 100.
        if (isTest) {
            results += SmsRuSmsEntry(rawRecipient, statusCode = 100, smsId = smsId)
            continue
        }

        val entity = MessageEntity(
            smsId,
            "outbound",
            rawRecipient,
            msg,
            "queued",
            1,
            1,
            -1,
            System.currentTimeMillis(),
            null,
            null,
            null,
        )
        // The row is saved as queued before dispatch, so a record exists even when sending fails.
        messageRepository.save(entity)

        when (val r = smsSender.sendSms(rawRecipient, msg)) {
            is CoreResult.Success -> {
                // The success result supplies the part count and subscription id stored with the
                // sent status.
                val updated = entity.copy(
                    status = "sent",
                    parts = r.value.parts,
                    subscriptionId = r.value.subscriptionId,
                )
                messageRepository.update(updated)
                results += SmsRuSmsEntry(rawRecipient, statusCode = 100, smsId = smsId)
            }
            is CoreResult.Failure -> {
                // The number is passed through redact before it is logged.
                Logger.w(
                    TAG,
                    "sms.ru dispatch failed for ${redact(rawRecipient)}: ${r.error.message}",
                )
                // Record the failure and report code 500 for this recipient.
                val updated = entity.copy(status = "failed")
                messageRepository.update(updated)
                results += SmsRuSmsEntry(rawRecipient, statusCode = 500, smsId = smsId)
            }
        }
    }

    // ---- Build the sms.ru response ----------------------------------------
    val topLevelCode = results.first().statusCode  // Top-level `status_code` comes from the first recipient
    // The results list holds at least one entry, because an empty recipient list returned earlier;
    // if the first recipient got 100 and the second 500, the top level still reads OK with 100.
    val jsonBody = buildJsonObject {
        put("status", if (topLevelCode in 100..199) "OK" else "ERROR")
        put("status_code", topLevelCode)
        put("sms", smsRuSmsMap(results))
        put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
        // The from field appears only when the request supplied it.
        if (sender != null) put("from", sender)
    }
    if (SmsRuResponse.wantsJson(call)) {
        call.respondText(Json.encodeToString(JsonObject.serializer(), jsonBody), ContentType.Application.Json)
        return
    }
    // Plain-text contract: `<status_code>\n<sms_id>\nbalance=9999.99`. With multi-recipient
    // sends this becomes `<status_code>\n<first_sms_id>-<last_sms_id>\nbalance=9999.99`.
    val plain = "$topLevelCode\n" +
        (if (results.size == 1) results.first().smsId else results.first().smsId + "-" + results.last().smsId) +
        "\nbalance=${SmsRuCredentialsStore.DEFAULT_BALANCE}"
    // With three recipients the body looks like "100\nmsg_A-msg_C\nbalance=…", so the middle id is
    // not listed.
    call.respondText(plain, ContentType.Text.Plain)
}

// ---------------------------------------------------------------------------
// Args parsing
// ---------------------------------------------------------------------------
/**
 * Extract recipients from the request query:
 *  - `to=+7900…`             (single)
 *  - `to=+7900…,+7901…`      (comma-separated)
 *  - `to[+7900…]=…`          (number inside the brackets of the parameter name)
 *
 * Invalid numbers are skipped. A `LinkedHashSet` drops duplicates while keeping
 * first-seen order (matters for the response `sms` map).
 */
fun extractRecipients(request: ApplicationRequest): List<String> {
    val out = LinkedHashSet<String>()
    // An absent or blank to parameter adds nothing here.
    request.queryParameters["to"]?.let { value ->
        if (value.isNotBlank()) {
            // Each comma-separated piece is trimmed and kept only if E164.isValid accepts it, so
            // "a, bad" keeps just the valid piece.
            for (raw in value.split(',')) {
                val trimmed = raw.trim()
                if (E164.isValid(trimmed)) out.add(trimmed)
            }
        }
    }
    // Bracket names are scanned after the to value, so comma-listed numbers come first in order;
    // the bracket parameter's own value is ignored.
    for (name in request.queryParameters.names()) {
        if (name.startsWith("to[") && name.endsWith("]")) {
            // For example, "to[ +7900 ]" yields "+7900", while "to[]" yields an empty string that
            // fails validation.
            val raw = name.substring("to[".length, name.length - 1).trim()
            if (E164.isValid(raw)) out.add(raw)
        }
    }
    // The recipient limit is checked against this list after duplicates are dropped, so repeating
    // a number does not count toward 100.
    return out.toList()
}
