/*
 * Lets code outside constructor injection, such as the foreground service, fetch the relay's
 * collaborators from the application-wide SingletonComponent through one accessor per type.
 */
package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point through which the foreground service resolves its
 * application-scoped collaborators.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ForegroundServiceEntryPoint {
    fun relayClient(): RelayClient
    fun forceStopScheduler(): ForceStopScheduler
    fun outgoingSmsHandler(): OutgoingSmsHandler
    fun outgoingSmsRegistry(): OutgoingSmsRegistry
    fun outgoingSmsBuffer(): OutgoingSmsBuffer
    fun gatewayHealthMonitor(): GatewayHealthMonitor
    fun incomingSmsForwarder(): IncomingSmsForwarder
    fun gatewayServer(): app.torvador.gateway.server.GatewayServer
}
