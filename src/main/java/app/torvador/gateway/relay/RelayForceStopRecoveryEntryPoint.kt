/*
 * Exposes the token store and alarm scheduler from the singleton component, so the recovery
 * receiver can fetch them through EntryPointAccessors instead of field injection.
 */
package app.torvador.gateway.relay

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entry point for [RelayForceStopRecoveryReceiver]: provides
 * [DeviceTokenStore] for the token check and [ForceStopScheduler] for re-arming
 * the alarm.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface RelayForceStopRecoveryEntryPoint {
    fun deviceTokenStore(): DeviceTokenStore
    fun forceStopScheduler(): ForceStopScheduler

}
