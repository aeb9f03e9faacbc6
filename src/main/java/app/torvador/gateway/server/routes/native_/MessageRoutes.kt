/*
 * Ktor handlers that send SMS messages and read stored ones, using the MessageRepository,
 * SmsSender and RateLimiter passed in by the caller. Each handler first asks the rate limiter
 * about the client key and answers 429 before reading input or touching the repository. Validation
 * failures are thrown as IllegalArgumentException rather than answered here, so the error response
 * comes from whatever handles exceptions around these routes. Stored rows are mapped to DTOs by
 * toDto, which renders epoch-millisecond times as ISO-8601 instants, and the detail route adds a
 * timeline that buildTimelineFor computes from the row alone.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.E164
import app.torvador.gateway.core.Logger
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.server.dto.MessageDto
import app.torvador.gateway.server.dto.MessageEventDto
import app.torvador.gateway.server.dto.MessageListResponse
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.dto.SendMessageRequest
import app.torvador.gateway.server.dto.SendMessageResponse
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.ratelimit.clientKey
import app.torvador.gateway.sms.SmsSendError
import app.torvador.gateway.sms.SmsSender
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.util.UUID

/**
 * Log tag used when a send fails.
 */
private const val TAG = "NativeMessageRoutes"

/**
 * REST routes under `/v1/messages`:
 *  - `POST /v1/messages` stores one row per recipient and sends the SMS to
 *    the first recipient via [SmsSender].
 *  - `GET /v1/messages` lists messages with filters + pagination.
 *  - `GET /v1/messages/{id}` returns one message + a timeline derived from
 *    its current status.
 */
fun Route.messageRoutes(
    repository: MessageRepository,
    sender: SmsSender,
    rateLimiter: RateLimiter,
) {
    route("/v1/messages") {
        post {
            // Sends count against the GROUP_MESSAGES bucket with its own limit, while both GET
            // handlers share GROUP_READ; all three use the same WINDOW_MS.
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_MESSAGES, RateLimiter.LIMIT_MESSAGES, RateLimiter.WINDOW_MS)) {
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ProblemDto(title = "Rate limit exceeded", status = 429),
                )
                // respond does not end the handler, so without this return a throttled request
                // would go on to parse the body and send an SMS.
                return@post
            }

            // The body is only deserialized once the rate check has passed.
            val body = call.receive<SendMessageRequest>()

            // Validate E.164 numbers, text and SIM slot.
            if (body.phoneNumbers.isEmpty()) {
                throw IllegalArgumentException("phoneNumbers must not be empty")
            }
            // All bad numbers are collected first, so one error names every one of them, joined by
            // ", ".
            val invalid = body.phoneNumbers.filter { !E164.isValid(it) }
            if (invalid.isNotEmpty()) {
                throw IllegalArgumentException(
                    "Invalid E.164 phone number(s): ${invalid.joinToString()}"
                )
            }
            if (body.textMessage.text.isBlank()) {
                throw IllegalArgumentException("text must not be blank")
            }
            // The cap is on String.length (UTF-16 chars), not on SMS parts: 1600 chars pass and
            // 1601 are rejected.
            if (body.textMessage.text.length > 1600) {
                throw IllegalArgumentException(
                    "text length ${body.textMessage.text.length} exceeds 1600 chars"
                )
            }
            // Only 1 and 2 pass; 0 or 3 throw.
            if (body.simNumber !in 1..2) {
                throw IllegalArgumentException("simNumber must be 1 or 2 (got ${body.simNumber})")
            }

            // Each recipient gets its own msg_ id and starts as queued with parts 1 and
            // subscriptionId -1 until a send result replaces them. createdAt is read per row, so
            // rows in one request can differ by a few milliseconds.
            val messages = body.phoneNumbers.map { phone ->
                MessageEntity(
                    id = "msg_${UUID.randomUUID()}",
                    direction = "outbound",
                    phoneNumber = phone,
                    text = body.textMessage.text,
                    status = "queued",
                    parts = 1,
                    simNumber = body.simNumber,
                    subscriptionId = -1,
                    createdAt = System.currentTimeMillis(),
                    deliveredAt = null,
                    errorCode = null,
                    templateId = null,
                )
            }

            // Every recipient is persisted so its id shows up in the response,
            // but only the first one is dispatched.
            messages.forEach { repository.save(it) }

            // phoneNumbers was checked to be non-empty, so first() always has an element; the
            // remaining rows stay queued.
            val target = messages.first()
            val sendOutcome = sender.sendSms(
                phone = target.phoneNumber,
                text = body.textMessage.text,
            )
            // The branch both updates the stored row and yields the status string reused in the
            // response.
            val finalStatus = when (sendOutcome) {
                is CoreResult.Success -> {
                    // parts and subscriptionId are taken from the sender's result, replacing the
                    // placeholders of 1 and -1.
                    val r = sendOutcome.value
                    repository.update(
                        target.copy(
                            status = "sent",
                            parts = r.parts,
                            subscriptionId = r.subscriptionId,
                        )
                    )
                    "sent"
                }
                is CoreResult.Failure -> {
                    val err = sendOutcome.error
                    Logger.w(TAG, "SMS dispatch failed: ${err.message}")
                    val errorCode = if (err is SmsSendError.RadioRefused) {
                        err.errorName
                    } else {
                        // Other failures are stored under their class's simple name, or "UNKNOWN"
                        // when the class has none, such as an anonymous class.
                        err::class.simpleName ?: "UNKNOWN"
                    }
                    repository.update(
                        target.copy(status = "failed", errorCode = errorCode)
                    )
                    "failed"
                }
            }

            // The reported parts are those of the send; a failed send reports the first row's 1.
            val response = SendMessageResponse(
                requestId = "req_${UUID.randomUUID()}",
                messageIds = messages.map { it.id },
                status = if (finalStatus == "sent") "sent" else "failed",
                parts = (sendOutcome as? CoreResult.Success)?.value?.parts ?: messages.first().parts,
            )
            // The reply is 202 Accepted whether the send succeeded or failed; the status field
            // carries the outcome.
            call.respond(HttpStatusCode.Accepted, response)
        }

        get {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_READ, RateLimiter.LIMIT_READ, RateLimiter.WINDOW_MS)) {
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ProblemDto(title = "Rate limit exceeded", status = 429),
                )
                return@get
            }

            val params = call.request.queryParameters
            // Missing or non-numeric values give 50, and the result is clamped: limit=500 becomes
            // 200, limit=0 becomes 1.
            val limit = (params["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
            // A negative offset becomes 0.
            val offset = (params["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val direction = params["direction"] ?: "all"
            // Any other value throws, e.g. direction=INBOUND is rejected because the check is
            // case-sensitive.
            if (direction !in listOf("inbound", "outbound", "all")) {
                throw IllegalArgumentException("direction must be inbound|outbound|all")
            }
            val phoneNumber = params["phoneNumber"]?.takeIf { it.isNotBlank() }
            // Instant.parse needs an ISO-8601 instant ending in Z; a malformed value throws out of
            // the handler.
            val sinceMs = params["since"]?.let { Instant.parse(it).toEpochMilli() }
            val untilMs = params["until"]?.let { Instant.parse(it).toEpochMilli() }

            // list and count get the same filters, so total and the cursor describe the same
            // result set.
            // "all" means no direction filter, which the DAO takes as null.
            val directionFilter = direction.takeIf { it != "all" }
            val rows = repository.list(directionFilter, phoneNumber, sinceMs, untilMs, limit, offset)
            val total = repository.count(directionFilter, phoneNumber, sinceMs, untilMs)
            // With offset 40, 10 rows and total 55, the next offset is 50; with total 50 it is
            // null, marking the last page.
            val nextCursor = if (offset + rows.size < total) offset + rows.size else null

            call.respond(
                HttpStatusCode.OK,
                MessageListResponse(
                    total = total,
                    messages = rows.map { it.toDto() },
                    nextOffset = nextCursor,
                ),
            )
        }

        get("/{id}") {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_READ, RateLimiter.LIMIT_READ, RateLimiter.WINDOW_MS)) {
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ProblemDto(title = "Rate limit exceeded", status = 429),
                )
                return@get
            }

            // The null branch answers 400; respond returns Unit, so return@get call.respond both
            // replies and ends the handler.
            val id = call.parameters["id"]
                ?: return@get call.respond(
                    HttpStatusCode.BadRequest,
                    ProblemDto(title = "Missing id", status = 400),
                )

            // An unknown id answers 404 with the id echoed in detail.
            val row = repository.getById(id)
                ?: return@get call.respond(
                    HttpStatusCode.NotFound,
                    ProblemDto(
                        title = "Message not found",
                        status = 404,
                        detail = "id=$id",
                    ),
                )

            // The timeline is only attached here; list responses use toDto without replacing
            // events.
            call.respond(HttpStatusCode.OK, row.toDto().copy(events = buildTimelineFor(row)))
        }
    }
}

/**
 * templateId and subscriptionId are not carried into the DTO.
 */
private fun MessageEntity.toDto(): MessageDto = MessageDto(
    id = id,
    direction = direction,
    phoneNumber = phoneNumber,
    text = text,
    status = status,
    parts = parts,
    simNumber = simNumber,
    createdAt = Instant.ofEpochMilli(createdAt).toString(),
    deliveredAt = deliveredAt?.let { Instant.ofEpochMilli(it).toString() },
    errorCode = errorCode,
)

/**
 * Timeline derived from the row's current status: always `queued`, then
 * `sent`/`failed` one second after creation, and `delivered` at the
 * recorded delivery time when there is one.
 */
private fun buildTimelineFor(row: MessageEntity): List<MessageEventDto> {
    // Only queued uses a recorded time. The sent and failed times are derived as createdAt + 1000,
    // so a row created at X ms shows sent at X + 1000.
    val events = mutableListOf(MessageEventDto("queued", Instant.ofEpochMilli(row.createdAt).toString()))
    // A status outside these three, such as queued, yields only the queued event.
    when (row.status) {
        "sent" -> events += MessageEventDto("sent", Instant.ofEpochMilli(row.createdAt + 1000).toString())
        "delivered" -> {
            events += MessageEventDto("sent", Instant.ofEpochMilli(row.createdAt + 1000).toString())
            // A delivered row whose deliveredAt is null gets only the queued and sent events.
            row.deliveredAt?.let {
                events += MessageEventDto(
                    "delivered",
                    Instant.ofEpochMilli(it).toString(),
                )
            }
        }
        "failed" -> events += MessageEventDto(
            "failed",
            Instant.ofEpochMilli(row.createdAt + 1000).toString(),
        )
    }
    return events
}
