/*
 * Registers GET /sms/auth_check, an sms.ru-compatible credential check. It repeats the SmsRuAuth
 * logic inline instead of calling it, so any change to the auth rules must be made in both places.
 * Unlike SmsRuAuth, a failure here passes no statusText argument, uses its own localized
 * status_text and logs nothing. Success returns status 100 with the store's default balance
 * constant.
 */
package app.torvador.gateway.server.routes.smsru

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `GET /sms/auth_check?api_id=…&login=…&password=…`
 *
 * Checks the query credentials against the store by hand and answers with the sms.ru
 * envelope: status code 301 on wrong credentials, otherwise
 * `{"status":"OK","status_code":100,"balance":<n>}`.
 */
fun Route.smsRuAuthCheckRoute(credentialsStore: SmsRuCredentialsStore) {
    route("/sms/auth_check") {
        get {
            val apiId = call.request.queryParameters["api_id"]
            val login = call.request.queryParameters["login"]
            val password = call.request.queryParameters["password"]
            // These are the same three query parameters SmsRuAuth reads; a missing one is passed
            // on as null.
            if (!credentialsStore.authenticate(apiId, login, password)) {
                // The status_text below is written as escaped Unicode and differs from the English
                // text that SmsRuAuth sends.
                SmsRuResponse.respond(
                    call,
                    statusCode = 301,
                    body = buildJsonObject {
                        put("status", "ERROR")
                        put("status_code", 301)
                        put(
                            "status_text",
                            "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 api_id, \u043b\u0438\u0431\u043e \u043b\u043e\u0433\u0438\u043d/\u043f\u0430\u0440\u043e\u043b\u044c",
                        )
                    },
                )
                // Ends the handler here so the success envelope below is not also sent.
                return@get
            }
            // The balance comes from a constant on the store's companion, so every valid
            // credential pair sees the same value.
            SmsRuResponse.respond(
                call,
                statusCode = 100,
                body = buildJsonObject {
                    put("status", "OK")
                    put("status_code", 100)
                    // Fixed balance value.
                    put("balance", SmsRuCredentialsStore.DEFAULT_BALANCE)
                },
            )
        }
    }
}
