/*
 * Lets code that Hilt cannot inject directly get GatewayHealthStore from the SingletonComponent
 * graph.
 */
package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface GatewayHealthEntryPoint {
    fun gatewayHealthStore(): GatewayHealthStore
}
