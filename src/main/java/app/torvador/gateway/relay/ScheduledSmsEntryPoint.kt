/*
 * Exposes, from Hilt's singleton component, the store, send API, scheduler and notifier that
 * ScheduledSmsDispatchLogic.dispatch takes as its parameters.
 */
package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt accessor for the scheduled-SMS pipeline's collaborators.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ScheduledSmsEntryPoint {
    fun scheduledSmsStore(): ScheduledSmsStore
    fun outgoingSmsApi(): OutgoingSmsApi
    fun scheduledSmsScheduler(): ScheduledSmsScheduler
    fun scheduledSmsNotifier(): ScheduledSmsNotifier
}
