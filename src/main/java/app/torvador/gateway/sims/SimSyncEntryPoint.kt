package app.torvador.gateway.sims

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt EntryPoint that surfaces [SimListSyncer] into non-injected host
 * components.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SimSyncEntryPoint {
    fun simListSyncer(): SimListSyncer
}
