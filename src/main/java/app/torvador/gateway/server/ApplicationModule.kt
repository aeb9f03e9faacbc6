/*
 * Builds the embedded Ktor application from a GatewayServices bundle. It first installs content,
 * status, logging, CORS and basic-auth plugins. It then stores the context and sms.ru store in
 * application attributes, prepares both sets of credentials and logs them, and arranges for the
 * start time to be recorded. Finally it registers routes in two groups: the native API behind the
 * "auth-basic" provider, and the health and sms.ru-compatible endpoints outside it, which rely on
 * their own checks.
 */
package app.torvador.gateway.server

import app.torvador.gateway.server.auth.installBasicAuth
import app.torvador.gateway.server.plugins.installCallLogging
import app.torvador.gateway.server.plugins.installContentAndStatusPages
import app.torvador.gateway.server.plugins.installCors
import app.torvador.gateway.server.routes.native_.deviceRoutes
import app.torvador.gateway.server.routes.native_.forwarderRoutes
import app.torvador.gateway.server.routes.native_.HealthContextKey
import app.torvador.gateway.server.routes.native_.healthRoutes
import app.torvador.gateway.server.routes.native_.messageRoutes
import app.torvador.gateway.server.routes.native_.ruleRoutes
import app.torvador.gateway.server.routes.native_.templateRoutes
import app.torvador.gateway.server.routes.native_.webhookRoutes
import app.torvador.gateway.server.routes.smsru.smsRuAuthCheckRoute
import app.torvador.gateway.server.routes.smsru.SmsRuAuthKey
import app.torvador.gateway.server.routes.smsru.smsRuBalanceRoute
import app.torvador.gateway.server.routes.smsru.smsRuCallbackRoute
import app.torvador.gateway.server.routes.smsru.smsRuCostRoute
import app.torvador.gateway.server.routes.smsru.smsRuLimitRoute
import app.torvador.gateway.server.routes.smsru.smsRuSendRoute
import app.torvador.gateway.server.routes.smsru.smsRuSendersRoute
import app.torvador.gateway.server.routes.smsru.smsRuStatusRoute

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.log
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.routing

/**
 * Main Ktor application builder.
 */
fun Application.module(services: GatewayServices) {
    log.info("TorvaDor Ktor module starting up")

    installContentAndStatusPages()
    installCallLogging()
    installCors()
    // Authentication must be installed before routing, because authenticate("auth-basic") below
    // looks up a provider by that name. That name must match the one installBasicAuth registers.
    installBasicAuth(services.credentialsStore())

    // Route handlers read these objects back through the same keys, so the keys must be filled
    // before any request is served.
    attributes.put(HealthContextKey, services.applicationContext())
    attributes.put(SmsRuAuthKey, services.smsRuCredentialsStore())
    // Surface the password on the first server startup after install so the
    // operator can capture it.
    val (user, password) = services.credentialsStore().ensureInitialized()
    log.info("TorvaDor gateway credentials ready: user='$user'")
    // An empty password means there is nothing to show, so the warning is logged only when
    // ensureInitialized returns a non-empty one.
    if (password.isNotEmpty()) {
        log.warn("FIRST-LAUNCH PASSWORD (save it now, will not be shown again): $password")
    }
    // The api_id is logged on every start, unlike the basic-auth password.
    val smsRuApiId = services.smsRuCredentialsStore().ensureApiId()
    log.info("sms.ru api_id ready: $smsRuApiId (share with clients for drop-in compat)")

    // Until ApplicationStarted fires, the holder keeps its construction time. This subscription
    // then replaces that value with the moment the server actually finished starting.
    environment.monitor.subscribe(ApplicationStarted) {
        services.serverStartTime().millis.set(System.currentTimeMillis())
    }

    routing {
        // Every route installed inside this block requires credentials checked by the "auth-basic"
        // provider.
        authenticate("auth-basic") {
            // The message and template routes receive the same repository and sender accessors,
            // and every native group gets the same rate limiter accessor.
            messageRoutes(
                services.messageRepository(),
                services.smsSender(),
                services.rateLimiter(),
            )
            templateRoutes(
                services.templateRepository(),
                services.messageRepository(),
                services.smsSender(),
                services.rateLimiter(),
            )
            webhookRoutes(
                services.webhookRepository(),
                services.rateLimiter(),
            )
            forwarderRoutes(
                services.forwarderRepository(),
                services.rateLimiter(),
            )
            ruleRoutes(
                services.ruleRepository(),
                services.rateLimiter(),
            )
            deviceRoutes(services.multiSimSelector(), services.rateLimiter())
        }

        // Health is outside basic auth.
        healthRoutes(services.serverStartTime().millis)

        // sms.ru-compatible surface, authenticated by its own api_id scheme.
        smsRuSendRoute(
            services.smsRuCredentialsStore(),
            services.messageRepository(),
            services.smsSender(),
        )
        // None of the sms.ru routes receive the rate limiter; each gets the sms.ru store for its
        // own api_id check.
        smsRuStatusRoute(services.smsRuCredentialsStore(), services.messageRepository())
        smsRuCostRoute(services.smsRuCredentialsStore())
        smsRuBalanceRoute(services.smsRuCredentialsStore())
        smsRuLimitRoute(services.smsRuCredentialsStore(), services.messageRepository())
        smsRuSendersRoute(services.smsRuCredentialsStore(), services.multiSimSelector())
        smsRuCallbackRoute(services.smsRuCredentialsStore(), services.webhookRepository())
        smsRuAuthCheckRoute(services.smsRuCredentialsStore())
    }
}
