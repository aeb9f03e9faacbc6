/*
 * Tells Hilt, for the app-wide singleton component, which concrete class to build for each relay
 * interface, so every class that injects an interface shares one instance of its implementation.
 * The abstract @Binds methods only map one type to another, while the companion object builds
 * values that need code: the IO dispatcher and the ledger read from the app context.
 */
package app.torvador.gateway.di

import app.torvador.gateway.relay.MessageJournal
import app.torvador.gateway.relay.OutgoingSmsApi
import app.torvador.gateway.relay.PowerRestrictionProbe
import app.torvador.gateway.relay.ScheduledSmsStore
import app.torvador.gateway.relay.SmsSubscriptionProbe
import dagger.Binds
import android.content.Context
import app.torvador.gateway.relay.PrefsSentSmsLedger
import app.torvador.gateway.relay.SentSmsLedger
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Production bindings for the `relay.*` interfaces.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class AppRelayModule {

    @Binds
    @Singleton
    abstract fun bindMessageJournal(impl: RoomMessageJournal): MessageJournal

    @Binds
    @Singleton
    abstract fun bindSmsSubscriptionProbe(impl: SmsSubscriptionProbeImpl): SmsSubscriptionProbe

    @Binds
    @Singleton
    abstract fun bindPowerRestrictionProbe(impl: PowerRestrictionProbeImpl): PowerRestrictionProbe

    @Binds
    @Singleton
    abstract fun bindOutgoingSmsApi(impl: SmsSenderOutgoingSmsApiAdapter): OutgoingSmsApi

    @Binds
    @Singleton
    abstract fun bindScheduledSmsStore(impl: RoomScheduledSmsStore): ScheduledSmsStore

    companion object {
        /** The dispatcher RelayClient runs its network work on. */
        @Provides
        fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

        /** The sent-SMS ledger that status queries are answered from, kept across restarts. */
        @Provides
        @Singleton
        fun provideSentSmsLedger(@ApplicationContext context: Context): SentSmsLedger = PrefsSentSmsLedger.from(context)
    }
}
