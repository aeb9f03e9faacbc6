/*
 * Registers the routes that create, list, delete and test-fire webhooks under one path prefix,
 * each gated first by the shared rate limiter. Writes and tests draw on the webhook bucket, while
 * listing draws on the read bucket. A create validates the event name and URL, saves a new entity
 * and returns its DTO. A test looks up a stored webhook, POSTs a small JSON body to its URL with a
 * short-lived client, and records the outcome on the entity.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.core.Logger
import app.torvador.gateway.data.entity.WebhookEntity
import app.torvador.gateway.data.repository.WebhookRepository
import app.torvador.gateway.server.dto.CreateWebhookRequest
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.dto.WebhookDto
import app.torvador.gateway.server.dto.WebhookListResponse
import app.torvador.gateway.server.dto.WebhookTestRequest
import app.torvador.gateway.server.dto.WebhookTestResponse
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.ratelimit.clientKey
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.util.UUID

/**
 * Log tag used when a test delivery throws.
 */
private const val TAG = "NativeWebhookRoutes"

/**
 * Event types a webhook may subscribe to.
 */
private val ALLOWED_EVENTS = setOf("sms:received", "sms:sent", "sms:failed", "sms:delivered")

/**
 * Webhook CRUD + test routes under `/v1/webhooks`.
 *
 * URL safety rules (enforced at registration):
 * - Scheme `https://` required for any non-local host.
 * - `http://` (and `https://`) allowed for localhost and loopback / site-local / any-local addresses.
 */
fun Route.webhookRoutes(
    repository: WebhookRepository,
    rateLimiter: RateLimiter,
) {
    route("/v1/webhooks") {

        // Creation runs in this order: rate limit, body parse, field checks, URL check, then save,
        // so nothing is stored unless every check passes.
        post {
            // Webhook writes use a stricter bucket than reads.
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@post
            }

            val request = call.receive<CreateWebhookRequest>()
            require(request.url.isNotBlank()) { "url must not be blank" }
            // An event outside the four allowed names, for example "sms:queued", fails here with
            // IllegalArgumentException.
            require(request.event in ALLOWED_EVENTS) {
                "event must be one of $ALLOWED_EVENTS"
            }
            // Throws IllegalArgumentException for an unparseable URL or a disallowed scheme, which
            // stops the create before anything is saved.
            validateWebhookUrl(request.url)

            // The id is "whk_" followed by a random UUID, and createdAt is epoch milliseconds that
            // toDto later renders as an ISO-8601 string.
            val entity = WebhookEntity(
                id = "whk_${UUID.randomUUID()}",
                url = request.url,
                event = request.event,
                secret = request.secret,
                createdAt = System.currentTimeMillis(),
            )
            repository.save(entity)
            call.respond(HttpStatusCode.Created, entity.toDto())
        }

        get {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_READ, limitPerWindow = RateLimiter.LIMIT_READ, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@get
            }
            // Every stored webhook is converted with toDto, so the timestamps in the response are
            // ISO strings and not epoch milliseconds.
            val items = repository.list().map(WebhookEntity::toDto)
            call.respond(HttpStatusCode.OK, WebhookListResponse(items))
        }

        delete("/{id}") {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@delete
            }
            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, ProblemDto(title = "Missing id", status = 400))
                return@delete
            }
            // deleteById reports whether a row existed, which picks 204 for a removed webhook or
            // 404 for an unknown id.
            val deleted = repository.deleteById(id)
            if (deleted) call.respond(HttpStatusCode.NoContent)
            else call.respond(HttpStatusCode.NotFound, ProblemDto(title = "Webhook not found", status = 404))
        }

        post("/{id}/test") {
            if (!rateLimiter.allow(clientKey(), RateLimiter.GROUP_WEBHOOKS, limitPerWindow = RateLimiter.LIMIT_WEBHOOKS, windowMs = RateLimiter.WINDOW_MS)) {
                call.respond(HttpStatusCode.TooManyRequests, ProblemDto(title = "Rate limit exceeded", status = 429))
                return@post
            }
            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, ProblemDto(title = "Missing id", status = 400))
                return@post
            }
            // The webhook must exist before the request body is read, so an unknown id gets 404
            // whatever the body holds.
            val entity = repository.getById(id) ?: run {
                call.respond(HttpStatusCode.NotFound, ProblemDto(title = "Webhook not found", status = 404))
                return@post
            }

            // The body is optional, and any failure to read or parse it falls back to a default
            // WebhookTestRequest.
            val testReq = runCatching { call.receive<WebhookTestRequest>() }
                .getOrDefault(WebhookTestRequest())
            // The test delivery is a plain unsigned POST to the webhook URL.
            val client = HttpClient(OkHttp) {
                // These limits bound how long the test call can hold this request: 3 s to connect
                // and 5 s for the whole request.
                install(HttpTimeout) {
                    requestTimeoutMillis = 5_000
                    connectTimeoutMillis = 3_000
                    socketTimeoutMillis = 5_000
                }
                // With this setting, non-2xx replies come back as responses rather than
                // exceptions, so they are reported with their status code instead of landing in
                // the catch block.
                expectSuccess = false
            }
            val result = try {
                val started = System.currentTimeMillis()
                val response: HttpResponse = client.post {
                    url(entity.url)
                    headers {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        append("X-TorvaDor-Event", testReq.event)
                        append("X-TorvaDor-Test", "true")
                    }
                    contentType(ContentType.Application.Json)
                    // The body is built by hand, and jsonString quotes the event, so an event of
                    // sms:received gives {"event":"sms:received","test":true}.
                    setBody("{\"event\":${jsonString(testReq.event)},\"test\":true}")
                }
                // Only the POST itself is timed, because client setup happens before started is
                // read.
                val elapsed = System.currentTimeMillis() - started
                WebhookTestResponse(
                    success = response.status.value in 200..299,
                    httpStatus = response.status.value,
                    elapsedMillis = elapsed,
                )
            } catch (e: Throwable) {
                Logger.w(TAG, "Webhook test failed for ${entity.url}: ${e.message}")
                // A thrown error, such as a timeout or refused connection, yields no HTTP status,
                // an elapsed time of 0, and the exception message or, failing that, its class
                // name.
                WebhookTestResponse(
                    success = false,
                    httpStatus = null,
                    error = e.message ?: e::class.simpleName,
                    elapsedMillis = 0,
                )
            }

            // Successes and failures are both recorded, using the time at which the test finished.
            repository.recordDelivery(
                id = entity.id,
                success = result.success,
                timestampMs = System.currentTimeMillis(),
            )

            // The client is built per test request and closed here once the outcome is known.
            client.close()
            // A failed test returns 502 and a successful one 200, both with the same result body.
            call.respond(
                if (result.success) HttpStatusCode.OK else HttpStatusCode.BadGateway,
                result,
            )
        }
    }
}

/**
 * URL safety check. Throws [IllegalArgumentException] with a descriptive message when the
 * URL is unsafe.
 */
fun validateWebhookUrl(rawUrl: String) {
    // Any parse failure is rethrown as IllegalArgumentException carrying the raw URL.
    val uri = try {
        URI(rawUrl)
    } catch (e: Exception) {
        throw IllegalArgumentException("Unparseable URL: $rawUrl")
    }
    val scheme = uri.scheme?.lowercase() ?: throw IllegalArgumentException("URL missing scheme: $rawUrl")
    // URIs with no host, such as "mailto:a" or a relative path, are rejected.
    val host = uri.host ?: throw IllegalArgumentException("URL missing host: $rawUrl")

    // Literal local names are tried before the address check, which may resolve the host.
    val isLocal = host in LOCAL_HOSTS || isPrivateAddress(host)
    if (!isLocal) {
        require(scheme == "https") {
            "scheme for non-local host must be https (got $scheme). Localhost and 192.168.x.x may use http."
        }
    } else {
        require(scheme == "http" || scheme == "https") {
            "scheme for local host must be http or https (got $scheme)"
        }
    }
}

/**
 * Hosts matched here as literal strings count as local without any address lookup.
 */
private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "::1", "0.0.0.0")

private fun jsonString(value: String): String = buildString {
    append('"')
    for (c in value) {
        when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (c < ' ') append(String.format("\\u%04x", c.code)) else append(c)
        }
    }
    append('"')
}

/**
 * InetAddress.getByName parses IP literals and resolves names. A lookup failure returns false, so
 * that host is treated as non-local and must use https.
 */
private fun isPrivateAddress(host: String): Boolean = try {
    val addr = InetAddress.getByName(host)
    addr.isSiteLocalAddress || addr.isLoopbackAddress || addr.isAnyLocalAddress
} catch (e: Exception) {
    false
}

/**
 * Maps the stored entity to its API shape. Epoch-millisecond fields become ISO-8601 strings via
 * Instant, and a null lastDeliveryAt, as on a webhook never tested, stays null.
 */
private fun WebhookEntity.toDto() = WebhookDto(
    id = id,
    url = url,
    event = event,
    isHealthy = isHealthy,
    lastDeliveryAt = lastDeliveryAt?.let { Instant.ofEpochMilli(it).toString() },
    successCount = successCount,
    failureCount = failureCount,
    createdAt = Instant.ofEpochMilli(createdAt).toString(),
)
