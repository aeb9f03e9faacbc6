/*
 * Registers the gateway server's own objects in Hilt's SingletonComponent. Each @Singleton
 * provider yields one instance for the whole app process. Both credential stores receive the
 * application context, so neither holds an Activity.
 */
package app.torvador.gateway.server

import android.content.Context

import app.torvador.gateway.server.auth.CredentialsStore
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.routes.smsru.SmsRuCredentialsStore

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Hilt module for the embedded gateway server.
 */
@Module
@InstallIn(SingletonComponent::class)
object ServerModule {

    /**
     * One limiter instance exists app-wide, so whatever counts it keeps are shared by every caller
     * that receives it.
     */
    @Provides
    @Singleton
    fun provideRateLimiter(): RateLimiter = RateLimiter()

    @Provides
    @Singleton
    fun provideCredentialsStore(@ApplicationContext context: Context): CredentialsStore =
        CredentialsStore(context)

    /**
     * The module calls serverStartTime() twice, once to write the start moment and once to give
     * the AtomicLong to the health routes. Both calls must yield one holder, which this scope
     * provides when they resolve through this component.
     */
    @Provides
    @Singleton
    fun provideServerStartTime(): ServerStartTime = ServerStartTime()

    /**
     * sms.ru credentials are a separate store from the TorvaDor basic-auth
     * credentials above.
     */
    @Provides
    @Singleton
    fun provideSmsRuCredentialsStore(@ApplicationContext context: Context): SmsRuCredentialsStore =
        SmsRuCredentialsStore(context)
}
