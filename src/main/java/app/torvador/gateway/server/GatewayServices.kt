/*
 * Lists every object Application.module pulls when it sets up plugins, attributes and routes. It
 * is read only during setup, and each accessor result is handed to a route installer or stored in
 * the application's attributes. Keeping the module behind this interface lets it run with whatever
 * supplies these objects.
 */
package app.torvador.gateway.server

import android.content.Context

import app.torvador.gateway.data.repository.ForwarderRepository
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.data.repository.RuleRepository
import app.torvador.gateway.data.repository.TemplateRepository
import app.torvador.gateway.data.repository.WebhookRepository
import app.torvador.gateway.server.auth.CredentialsStore
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.routes.smsru.SmsRuCredentialsStore
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SmsSender

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

/**
 * Dependency bundle for the embedded Ktor gateway.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface GatewayServices {
    fun messageRepository(): MessageRepository
    fun smsSender(): SmsSender
    fun templateRepository(): TemplateRepository
    fun webhookRepository(): WebhookRepository
    fun forwarderRepository(): ForwarderRepository
    fun ruleRepository(): RuleRepository
    fun multiSimSelector(): MultiSimSelector
    fun rateLimiter(): RateLimiter
    fun credentialsStore(): CredentialsStore
    /**
     * The module writes this holder's value when the server starts and passes the same AtomicLong
     * to the health routes.
     */
    fun serverStartTime(): ServerStartTime
    /**
     * The module stores this value in the application attributes under healthContextKey for the
     * health routes.
     */
    @ApplicationContext
    fun applicationContext(): Context
    /**
     * sms.ru-compatible endpoint credentials. Hilt binds this as a `@Singleton`
     * (see [app.torvador.gateway.server.ServerModule]).
     */
    fun smsRuCredentialsStore(): SmsRuCredentialsStore
}
