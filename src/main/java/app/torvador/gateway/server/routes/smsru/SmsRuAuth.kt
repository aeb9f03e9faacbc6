/*
 * Guards sms.ru-style routes. It pulls api_id, login and password from the query string and checks
 * them with the credentials store. On failure it logs the request path at debug level and itself
 * writes the error envelope with code 301. Callers should stop handling the request when it
 * returns false rather than responding again.
 */
package app.torvador.gateway.server.routes.smsru

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.log
import io.ktor.server.request.path
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Returns `true` if the api_id/login/password query parameters match the credentials store,
 * otherwise writes the sms.ru "Wrong api_id" error envelope and returns `false`.
 */
object SmsRuAuth {
    /**
     * A parameter absent from the query reaches authenticate as null; the store decides how nulls
     * are treated.
     */
    suspend fun requireSmsRuAuth(ctx: PipelineContext<Unit, ApplicationCall>, store: SmsRuCredentialsStore): Boolean {
        val params = ctx.call.request.queryParameters
        val apiId = params["api_id"]
        val login = params["login"]
        val password = params["password"]
        if (!store.authenticate(apiId, login, password)) {
            // Only the path is logged, never the submitted credential values.
            ctx.call.application.log.debug("sms.ru auth failed on ${ctx.call.request.path()}")
            // The same 301 is passed as statusCode and written into the body's status_code, so the
            // two stay consistent.
            SmsRuResponse.respond(
                ctx.call,
                statusCode = 301,
                statusText = "Wrong api_id or login/password",
                body = buildJsonObject {
                    put("status", "ERROR")
                    put("status_code", 301)
                    put("status_text", "Wrong api_id or login/password")
                },
            )
            return false
        }
        return true
    }
}
