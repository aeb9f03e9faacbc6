/*
 * Turns failures raised while serving a request into HTTP responses with a ProblemDto body by
 * registering handlers on a StatusPagesConfig. Exception handlers for client errors use snake_case
 * titles, mostly with debug logging, and build the body through one helper that adds the request
 * URI. The Throwable handler logs at error level and answers 500, and two status handlers rewrite
 * 401 and 429 responses into the same body shape.
 */
package app.torvador.gateway.server.plugins

import app.torvador.gateway.server.dto.ProblemDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.log
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.ParameterConversionException
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.response.respond
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Installs the error handlers that answer with a [ProblemDto] body.
 *
 *   - `400 BadRequestException` / `ParameterConversionException`
 *   - `400 CannotTransformContentToTypeException` (a route found no body)
 *   - `404 NotFoundException`
 *   - `401` unauthorized responses
 *   - `429` rate-limited responses
 *   - `400 IllegalArgumentException` → invalid_parameter
 *   - `403 SecurityException` → forbidden
 *   - any uncaught `Throwable` → `500`
 */
internal object ContentAndStatusPagesInstaller: Function1<StatusPagesConfig, Unit> {
    /**
     * Used only for debug lines on client errors; the 500 handler logs through the application's
     * log instead.
     */
    private val logger: Logger = LoggerFactory.getLogger("ContentAndStatusPages")

    /** Answers with a [ProblemDto] carrying [status], [title], [detail] and the request URI. */
    private suspend fun ApplicationCall.respondProblem(status: HttpStatusCode, title: String, detail: String? = null) {
        // local.uri is the path and query as this server received them; detail stays null unless a
        // caller passes one.
        respond(status, ProblemDto(title = title, status = status.value, detail = detail, instance = request.local.uri))
    }

    /**
     * Ktor's StatusPages runs the handler registered for the nearest class in the exception's
     * hierarchy, so the order of these registrations doesn't decide which one runs.
     */
    override fun invoke(config: StatusPagesConfig) {
        with(config) {
            exception<BadRequestException> { call: ApplicationCall, _: BadRequestException ->
                logger.debug("400 BadRequestException: ${call.request.local.uri}")
                call.respondProblem(HttpStatusCode.BadRequest, "bad_request")
            }

            // ParameterConversionException is a subclass of BadRequestException in Ktor, so this
            // more specific handler wins over the one above and adds the parameter name and target
            // type as detail.
            exception<ParameterConversionException> { call: ApplicationCall, cause: ParameterConversionException ->
                logger.debug("400 ParameterConversionException: ${call.request.local.uri} type=${cause.type} param=${cause.parameterName}")
                call.respondProblem(
                    HttpStatusCode.BadRequest,
                    "invalid_parameter",
                    detail = "cannot convert '${cause.parameterName}' to ${cause.type}"
                )
            }

            // A route that finds no body throws this itself; in Ktor 2 it is not a BadRequestException,
            // so without this handler it would fall to the catch-all 500.
            exception<CannotTransformContentToTypeException> { call: ApplicationCall, _: CannotTransformContentToTypeException ->
                call.respondProblem(HttpStatusCode.BadRequest, "bad_request")
            }

            exception<NotFoundException> { call: ApplicationCall, _: NotFoundException ->
                logger.debug("404 NotFoundException: ${call.request.local.uri}")
                call.respondProblem(HttpStatusCode.NotFound, "not_found")
            }

            // Also catches subclasses that have no handler of their own: a NumberFormatException
            // from "abc".toInt() answers 400 invalid_parameter with detail For input string:
            // "abc". The message goes out as is and may be null.
            exception<IllegalArgumentException> { call: ApplicationCall, cause: IllegalArgumentException ->
                logger.debug("400 IllegalArgumentException: ${call.request.local.uri} msg=${cause.message}")
                call.respondProblem(
                    HttpStatusCode.BadRequest,
                    "invalid_parameter",
                    detail = cause.message
                )
            }

            // The exception message becomes the 403 detail, or null when absent.
            exception<SecurityException> { call: ApplicationCall, cause: SecurityException ->
                logger.debug("403 SecurityException: ${call.request.local.uri} msg=${cause.message}")
                call.respondProblem(
                    HttpStatusCode.Forbidden,
                    "forbidden",
                    detail = cause.message
                )
            }

            // Only exceptions with no closer registered handler land here. Detail falls back to
            // the class simple name, so a message-less IllegalStateException gives
            // IllegalStateException.
            exception<Throwable> { call: ApplicationCall, cause: Throwable ->
                call.application.log.error("Unhandled error on ${call.request.local.uri}", cause)
                call.respond(
                    HttpStatusCode.InternalServerError,
                    ProblemDto(
                        title = "Internal server error",
                        status = HttpStatusCode.InternalServerError.value,
                        detail = cause.message ?: cause::class.simpleName,
                        instance = call.request.local.uri
                    )
                )
            }

            // Runs when a response carries status 401 and replaces its content with this body,
            // built directly rather than through respondProblem.
            status(HttpStatusCode.Unauthorized) { call: ApplicationCall, _ ->
                call.respond(
                    HttpStatusCode.Unauthorized,
                    ProblemDto(
                        title = "Authentication required",
                        status = HttpStatusCode.Unauthorized.value,
                        detail = "Provide HTTP Basic Auth credentials",
                        instance = call.request.local.uri
                    )
                )
            }

            // Same for 429; no detail is passed, so it stays null.
            status(HttpStatusCode.TooManyRequests) { call: ApplicationCall, _ ->
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ProblemDto(
                        title = "Rate limit exceeded",
                        status = HttpStatusCode.TooManyRequests.value,
                        instance = call.request.local.uri
                    )
                )
            }
        }
    }
}
