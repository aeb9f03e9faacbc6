package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point exposing relay-engine singletons to components that cannot use
 * constructor injection.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface MessageJournalEntryPoint {
    /**
     * Exposed here so components without constructor injection can fetch these singletons from the
     * Hilt graph.
     */
    fun messageJournal(): MessageJournal
    fun forwarderDispatchClient(): ForwarderDispatchClient
}
