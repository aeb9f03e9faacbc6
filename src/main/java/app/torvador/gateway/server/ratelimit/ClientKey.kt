/*
 * Derives the rate-limit client key from the caller's remote host, using "local" when the host is
 * empty.
 */
package app.torvador.gateway.server.ratelimit

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

fun PipelineContext<Unit, ApplicationCall>.clientKey(): String =
    context.request.local.remoteHost.ifEmpty { "local" }
