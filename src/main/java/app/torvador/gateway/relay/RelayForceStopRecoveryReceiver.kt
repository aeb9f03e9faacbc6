/*
 * Handles the recovery alarm broadcast. It resolves the token store and scheduler from the
 * application's Hilt component, and starts the relay foreground service only when a device token
 * exists and the gateway is enabled. It then decides separately whether to schedule the next
 * alarm. Token and enabled flag are read a second time for that decision, so unpairing or
 * disabling between the two reads ends the alarm chain even if the service was just started.
 */
package app.torvador.gateway.relay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.torvador.gateway.core.Logger
import dagger.hilt.android.EntryPointAccessors

/**
 * Restarts [RelayForegroundService] when the recovery alarm fires, and re-arms the
 * alarm while the device is paired and the gateway is enabled.
 */
class RelayForceStopRecoveryReceiver : BroadcastReceiver() {

    companion object {
        private const val logTag = "RelayForceStopRecovery"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Resolved again on every broadcast; the receiver keeps no state between alarms.
        val entryPoint = EntryPointAccessors.fromApplication(
            context.applicationContext,
            RelayForceStopRecoveryEntryPoint::class.java,
        )
        val tokenStore = entryPoint.deviceTokenStore()
        val token = tokenStore.token()

        // A null, empty or whitespace-only token all count as unpaired.
        if (token.isNullOrBlank()) {
            Logger.d(logTag, "onReceive: no device token — not restarting, still re-arming")
        } else if (!tokenStore.gatewayEnabled()) {
            // The user disabled the gateway: do not start the service.
            Logger.d(logTag, "onReceive: gateway disabled by user — not restarting, still re-arming")
        } else {
            Logger.i(logTag, "onReceive: re-arming RelayForegroundService")
            val serviceIntent = Intent(context, RelayForegroundService::class.java)
            try {
                // startForegroundService exists only from API 26, so older devices fall back to a
                // plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                // The system may refuse a background service start; the next alarm leg
                // tries again.
                Logger.w(logTag, "onReceive: startForegroundService refused: ${e.message} — will retry on next leg")
            }

        }

        // Re-arm the alarm last, and only while the gateway is still paired and enabled,
        // so the chain ends once the user unpairs or disables the gateway.
        val stillArmed = tokenStore.token().isNullOrBlank().not() && tokenStore.gatewayEnabled()
        if (stillArmed) {
            val scheduler = entryPoint.forceStopScheduler()
            scheduler.scheduleAlarm()

        } else {
            Logger.d(logTag, "onReceive: gateway unpaired/disabled — NOT re-arming the wake chain")
        }
    }


}
