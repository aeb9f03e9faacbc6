/*
 * Registers the HTTP endpoints under /v1/rules that create, list and delete rules held in the
 * repository. Every handler first asks the rate limiter about the caller's client key and answers
 * 429 with a problem body when refused. Create and delete share the webhooks group and limit,
 * while listing uses the read group. Stored entities are always mapped through toDto before they
 * are sent.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.data.entity.RuleEntity
import app.torvador.gateway.data.repository.RuleRepository
import app.torvador.gateway.server.dto.CreateRuleRequest
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.dto.RuleDto
import app.torvador.gateway.server.dto.RuleListResponse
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

fun Route.ruleRoutes(
    repository: RuleRepository,
    rateLimiter: RateLimiter,
) {
    route("/v1/rules") {
        post {
            // Because create and delete count against the same group, many creates by one client
            // reduce how many deletes it may make in the same window.
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(detail = "Rate limit exceeded", status = 429))
                return@post
            }
            val request = call.receive<CreateRuleRequest>()

            // require throws IllegalArgumentException, so the handler builds no response of its
            // own when a check fails.
            require(request.name.isNotBlank()) { "name must not be blank" }
            require(request.dsl.isNotBlank()) { "dsl must not be blank" }
            // Rule DSL must begin with "if "
            require(request.dsl.startsWith("if ")) { "dsl must start with 'if ' (got: ${request.dsl})" }

            // The id is "rule_" followed by a random UUID. Fields not passed here, such as
            // isActive and matchCount, take the entity's constructor defaults.
            val entity = RuleEntity(
                id = "rule_${UUID.randomUUID()}",
                name = request.name,
                dsl = request.dsl,
                createdAt = System.currentTimeMillis(),
            )
            repository.save(entity)
            // The 201 body is built from the same entity that was just saved.
            call.respond(HttpStatusCode.Created, entity.toDto())
        }

        get {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_READ, limitPerWindow = RateLimiter.LIMIT_READ, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(detail = "Rate limit exceeded", status = 429))
                return@get
            }
            // The whole repository list is returned at once, with no paging.
            val items = repository.list().map { it.toDto() }
            call.respond(HttpStatusCode.OK, RuleListResponse(items))
        }

        delete("/{id}") {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(detail = "Rate limit exceeded", status = 429))
                return@delete
            }
            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, ProblemDto(detail = "Missing id", status = 400))
                return@delete
            }
            // The repository reports a missing id as false, which becomes a 404, while a
            // successful delete returns 204 with no body.
            if (repository.deleteById(id)) {
                call.respond(HttpStatusCode.NoContent)
            } else {
                call.respond(HttpStatusCode.NotFound, ProblemDto(detail = "Rule not found", status = 404))
            }
        }
    }
}

/**
 * createdAt is converted from epoch milliseconds to an ISO-8601 UTC string, so 0 becomes
 * "1970-01-01T00:00:00Z".
 */
private fun RuleEntity.toDto() = RuleDto(
    id = id,
    name = name,
    dsl = dsl,
    isActive = isActive,
    matchCount = matchCount,
    createdAt = Instant.ofEpochMilli(createdAt).toString(),
)
