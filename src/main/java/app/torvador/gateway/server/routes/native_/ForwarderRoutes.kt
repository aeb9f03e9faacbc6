/*
 * Exposes create, list and delete endpoints for forwarders under /v1/forwarders, storing and
 * reading them through the given repository. Every handler first asks the shared rate limiter for
 * this client and returns 429 without touching the repository when refused. Creation validates the
 * request, builds an entity with a generated id and the current time, saves it, then echoes it
 * back. Responses convert entities to DTOs through the private mapper at the bottom.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.data.entity.ForwarderEntity
import app.torvador.gateway.data.repository.ForwarderRepository
import app.torvador.gateway.server.dto.CreateForwarderRequest
import app.torvador.gateway.server.dto.ForwarderDto
import app.torvador.gateway.server.dto.ForwarderListResponse
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.ratelimit.clientKey

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import java.time.Instant
import java.util.UUID

/**
 * Forwarder types and filters accepted on creation. The `email` type is
 * listed but rejected as reserved.
 */
private val ALLOWED_TYPES = setOf("webhook", "ntfy", "sms", "email")
private val ALLOWED_FILTERS = setOf("all", "otp", "contains")

fun Route.forwarderRoutes(
    repository: ForwarderRepository,
    rateLimiter: RateLimiter,
) {
    route("/v1/forwarders") {
        post {
            // The limit check runs before the body is read, so rejected requests are never parsed;
            // creation and deletion draw on the same webhooks bucket.
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@post
            }
            val req = call.receive<CreateForwarderRequest>()
            // Membership is checked before the reserved case, so "fax" reports the allowed set,
            // while "email" passes this check and is then refused by the next one.
            if (req.type !in ALLOWED_TYPES) {
                throw IllegalArgumentException("type must be one of $ALLOWED_TYPES (got ${req.type})")
            }
            if (req.type == "email") {
                throw IllegalArgumentException("email forwarder is reserved for Stage 2")
            }
            // Whitespace-only values such as "  " count as blank and are refused.
            if (req.destination.isBlank()) throw IllegalArgumentException("destination must not be blank")
            if (req.filter !in ALLOWED_FILTERS) {
                throw IllegalArgumentException("filter must be one of $ALLOWED_FILTERS")
            }
            // The destination string is stored as given in destinationJson; isActive and
            // matchCount are not passed, so they take the entity's constructor defaults.
            val entity = ForwarderEntity(
                id = "fwd_${UUID.randomUUID()}",
                type = req.type,
                destinationJson = req.destination,
                filter = req.filter,
                filterRegex = req.filterRegex,
                createdAt = System.currentTimeMillis(),
            )
            // Saving happens before responding, so the 201 body describes the entity as it was
            // handed to the repository.
            repository.save(entity)
            call.respond(HttpStatusCode.Created, entity.toDto())
        }

        get {
            // Listing uses its own read group and limit, so heavy reads do not use up the
            // create/delete allowance.
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_READ, limitPerWindow = RateLimiter.LIMIT_READ, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@get
            }
            call.respond(
                HttpStatusCode.OK,
                ForwarderListResponse(forwarders = repository.list().map { it.toDto() }),
            )
        }

        delete("/{id}") {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@delete
            }
            // If the id path parameter is absent, the handler answers 400 and stops before calling
            // the repository.
            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, ProblemDto(title = "Missing id", status = 400))
                return@delete
            }
            // The boolean from deleteById picks the reply: true gives 204 with no body, false
            // gives 404.
            if (repository.deleteById(id)) {
                call.respond(HttpStatusCode.NoContent)
            } else {
                call.respond(HttpStatusCode.NotFound, ProblemDto(title = "Forwarder not found", status = 404))
            }
        }
    }
}

/**
 * createdAt is epoch milliseconds; Instant.toString renders it as ISO-8601 UTC, so 0 becomes
 * "1970-01-01T00:00:00Z".
 */
private fun ForwarderEntity.toDto() = ForwarderDto(
    id = id,
    type = type,
    destination = destinationJson,
    filter = filter,
    filterRegex = filterRegex,
    isActive = isActive,
    matchCount = matchCount,
    createdAt = Instant.ofEpochMilli(createdAt).toString(),
)
