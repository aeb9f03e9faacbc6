/*
 * Registers three HTTP handlers under /v1/templates that create message templates, list them, and
 * render one template into a single SMS that is stored, sent and then updated with the outcome. On
 * creation, the handler scans the text for double-brace variable names and stores them as a JSON
 * string array. On send, the handler parses that array back, requires a value for each name, and
 * substitutes the values using the same regex. Each handler first asks the shared rate limiter for
 * its own route group and answers 429 on refusal. Body and field validation errors are thrown as
 * exceptions rather than answered here.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.E164
import app.torvador.gateway.core.Logger
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.entity.TemplateEntity
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.data.repository.TemplateRepository
import app.torvador.gateway.server.dto.CreateTemplateRequest
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.dto.SendTemplateRequest
import app.torvador.gateway.server.dto.SendTemplateResponse
import app.torvador.gateway.server.dto.TemplateDto
import app.torvador.gateway.server.dto.TemplateListResponse
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.ratelimit.clientKey
import app.torvador.gateway.sms.SmsSender
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.util.UUID
import kotlin.reflect.typeOf

private const val TAG = "NativeTemplateRoutes"

/** Matches `{{varName}}` and `{{ varName }}` (with optional whitespace). */
private val VARIABLE_REGEX = Regex("""\{\{\s*([a-zA-Z_][a-zA-Z0-9_]*)\s*\}\}""")

/**
 * Template REST API.
 *
 * - `POST /v1/templates`       — create a new template
 * - `GET  /v1/templates`       — list all templates
 * - `POST /v1/templates/{id}/send` — render variables into the body and enqueue SMS
 */
fun Route.templateRoutes(
    templateRepo: TemplateRepository,
    messageRepo: MessageRepository,
    sender: SmsSender,
    rateLimiter: RateLimiter,
) {
    // Handlers nested in this block share the prefix, so "/{id}/send" below resolves to
    // /v1/templates/{id}/send.
    route("/v1/templates") {

        // ---- POST /v1/templates -----------------------------------------------------------
        post {
            // Creation draws on the templates bucket for this client key, so it does not consume
            // the read or message allowances.
            if (!rateLimiter.allow(clientKey(), routeGroup = RateLimiter.GROUP_TEMPLATES, limitPerWindow = RateLimiter.LIMIT_TEMPLATES, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@post
            }

            // A missing body is turned into the same exception type that a body of the wrong shape
            // produces.
            val request = call.receiveNullable<CreateTemplateRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<CreateTemplateRequest>())

            require(request.name.isNotBlank()) { "name must not be blank" }
            require(request.text.isNotBlank()) { "text must not be blank" }
            // The 1600 limit counts UTF-16 chars of the raw template, so a rendered message with
            // long values can exceed it.
            require(request.text.length <= 1600) { "text length ${request.text.length} exceeds 1600 chars" }

            // For example, "Hi {{name}}, {{ name }} owes {{amt}}" yields ["name", "amt"]: spacing
            // is ignored and repeats collapse.
            val variables = extractTemplateVariables(request.text)
            // The names are stored as a JSON string such as ["name","amt"], which
            // parseVariablesJson reads back when sending and listing.
            val variablesJson = JsonArray(variables.map { JsonPrimitive(it) }).toString()
            val now = System.currentTimeMillis()

            val id = templateRepo.create(
                name = request.name,
                text = request.text,
                variablesJson = variablesJson,
                createdAt = now,
            )

            // The response's createdAt comes from a fresh Instant.now(), not from `now`, so it can
            // differ slightly from the stored value that the list endpoint reports.
            call.respond(
                HttpStatusCode.Created,
                TemplateDto(
                    id = id,
                    name = request.name,
                    text = request.text,
                    variables = variables,
                    usageCount = 0,
                    createdAt = Instant.now().toString(),
                ),
            )
        }

        // ---- GET /v1/templates ------------------------------------------------------------
        get {
            if (!rateLimiter.allow(clientKey(), routeGroup = RateLimiter.GROUP_READ, limitPerWindow = RateLimiter.LIMIT_READ, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@get
            }

            // Conversion goes through toDto, which turns an unparseable variablesJson into an
            // empty list instead of failing the whole listing.
            val templates = templateRepo.list().map { it.toDto() }
            call.respond(HttpStatusCode.OK, TemplateListResponse(templates))
        }

        // ---- POST /v1/templates/{id}/send -------------------------------------------------
        post("/{id}/send") {
            if (!rateLimiter.allow(clientKey(), routeGroup = RateLimiter.GROUP_MESSAGES, limitPerWindow = RateLimiter.LIMIT_MESSAGES, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@post
            }

            // A missing or non-numeric id gets a 400 before the body is read.
            val idParam = call.parameters["id"]?.toLongOrNull()
            if (idParam == null) {
                call.respond(HttpStatusCode.BadRequest, ProblemDto(title = "Invalid template id", status = 400))
                return@post
            }

            // Look up the template.
            val template = templateRepo.getById(idParam)
            // The template is looked up before the body is parsed, so an unknown id gets a 404
            // even when the body is malformed.
            if (template == null) {
                call.respond(
                    HttpStatusCode.NotFound,
                    ProblemDto(title = "Template not found", status = 404, detail = "id=$idParam"),
                )
                return@post
            }

            val request = call.receiveNullable<SendTemplateRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<SendTemplateRequest>())

            // Validate phone numbers.
            require(request.phoneNumbers.isNotEmpty()) { "phoneNumbers must not be empty" }
            // All invalid numbers are collected so that the error message names each one.
            val invalid = request.phoneNumbers.filter { !E164.isValid(it) }
            require(invalid.isEmpty()) { "Invalid E.164 phone number(s): ${invalid.joinToString()}" }

            // Check that all required variables are provided.
            val required = parseVariablesJson(template.variablesJson)
            // Any provided value counts, even an empty string. Extra keys that the template does
            // not use are ignored.
            val missing = required.filter { it !in request.variables }
            if (missing.isNotEmpty()) {
                throw IllegalArgumentException("Missing required variables: ${missing.joinToString()}")
            }

            // Render the template.
            val rendered = renderTemplate(template.text, request.variables)

            // Create an outbound message record for tracking.
            val now = System.currentTimeMillis()
            val messageId = "msg_${UUID.randomUUID()}"
            // Only the first phone number becomes the record's recipient. The record starts with
            // status "queued" and carries the template id.
            val msg = MessageEntity(
                messageId,
                "outbound",
                request.phoneNumbers.first(),
                rendered,
                "queued",
                1,
                request.simNumber,
                -1,
                now,
                null,
                null,
                template.id,
            )
            // The message is saved before sending, so a row exists even if sendSms throws.
            messageRepo.save(msg)

            // Increment usage count.
            templateRepo.incrementUsage(template.id)

            val sendResult = sender.sendSms(phone = msg.phoneNumber, text = rendered)
            // The status returned to the client is the same status that was written to the stored
            // message.
            val status: String = when (sendResult) {
                is CoreResult.Success -> {
                    messageRepo.update(
                        msg.copy(
                            status = "sent",
                            parts = sendResult.value.parts,
                            subscriptionId = sendResult.value.subscriptionId,
                        ),
                    )
                    "sent"
                }
                is CoreResult.Failure -> {
                    // The stored errorCode is the error's class simple name, or "UNKNOWN" when the
                    // class has none.
                    Logger.w(TAG, "Template send failed: ${sendResult.error.message}")
                    messageRepo.update(
                        msg.copy(
                            status = "failed",
                            errorCode = sendResult.error::class.simpleName ?: "UNKNOWN",
                        ),
                    )
                    "failed"
                }
            }

            // The handler answers 202 even when the send failed, so callers must check `status`.
            // The requestId is a fresh UUID that is not stored anywhere.
            call.respond(
                HttpStatusCode.Accepted,
                SendTemplateResponse(
                    requestId = "req_${UUID.randomUUID()}",
                    messageIds = listOf(messageId),
                    renderedText = rendered,
                    status = status,
                ),
            )
        }
    }
}

/** Extract `{{varName}}` tokens from [text], returning unique names in order of appearance. */
fun extractTemplateVariables(text: String): List<String> {
    // groupValues[1] is the bare name without braces or spaces. distinct keeps the first
    // occurrence, which preserves order of appearance.
    return VARIABLE_REGEX.findAll(text)
        .map { it.groupValues[1] }
        .distinct()
        .toList()
}

/** Parse [json] back to a list of names. */
internal fun parseVariablesJson(json: String): List<String> {
    // Malformed JSON throws here. An element that is not a primitive makes the cast below throw.
    val element = Json.parseToJsonElement(json)
    if (element is JsonArray) {
        // `content` gives the unquoted string, so "name" rather than "\"name\"".
        return element.map { (it as JsonPrimitive).content }
    }
    throw IllegalArgumentException("variablesJson must be a JSON array, got $json")
}

/** Replace all `{{varName}}` tokens with the corresponding value from [values]. */
internal fun renderTemplate(template: String, values: Map<String, String>): String {
    // A token with no value is left exactly as written, spacing included. Values are inserted
    // literally rather than interpreted as replacement patterns.
    return VARIABLE_REGEX.replace(template) { match ->
        val varName = match.groupValues[1]
        values[varName] ?: match.value
    }
}

private fun TemplateEntity.toDto(): TemplateDto {
    // A bad variablesJson is swallowed so that one corrupt row cannot break GET /v1/templates.
    val vars = runCatching { parseVariablesJson(variablesJson) }.getOrDefault(emptyList())
    // The stored epoch millis are formatted as an ISO-8601 UTC string, for example 0 becomes
    // "1970-01-01T00:00:00Z".
    return TemplateDto(
        id = id,
        name = name,
        text = text,
        variables = vars,
        usageCount = usageCount,
        createdAt = Instant.ofEpochMilli(createdAt).toString(),
    )
}
