/*
 * Exposes singleton RelayClient, registry and buffer instances to classes Hilt cannot inject, such
 * as SmsResultReceiver.
 */
package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface SmsResultReceiverEntryPoint {
    fun relayClient(): RelayClient
    fun outgoingSmsRegistry(): OutgoingSmsRegistry
    fun outgoingSmsBuffer(): OutgoingSmsBuffer
}
