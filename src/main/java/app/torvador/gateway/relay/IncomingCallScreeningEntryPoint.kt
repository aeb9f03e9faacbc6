package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point exposing the [RelayClient] singleton to call screening code that Hilt cannot
 * inject directly.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface IncomingCallScreeningEntryPoint {
    /**
     * Returns the same singleton instance the rest of the graph injects.
     */
    fun relayClient(): RelayClient
}
