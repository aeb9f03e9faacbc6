package app.torvador.gateway.relay.push

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the push token syncer from code outside injection (pairing, the messaging service). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PushWakeupEntryPoint {
    fun pushTokenSyncer(): PushTokenSyncer
}
