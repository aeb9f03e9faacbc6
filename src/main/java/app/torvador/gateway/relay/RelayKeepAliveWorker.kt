/*
 * Repeats the recovery receiver's decision from WorkManager. With a non-blank token and the
 * gateway enabled, it asks for the relay foreground service to start and then schedules the
 * force-stop alarm. Otherwise it returns success without side effects. Because dependencies arrive
 * through Hilt assisted injection, the worker must be created by a Hilt-aware WorkerFactory.
 */
package app.torvador.gateway.relay

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.torvador.gateway.core.Logger
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Worker that restarts [RelayForegroundService] and re-arms the force-stop alarm while
 * the device is paired and the gateway is enabled. Without a token, or with the
 * gateway disabled, it does nothing and succeeds.
 */
@HiltWorker
class RelayKeepAliveWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val tokenStore: DeviceTokenStore,
    private val forceStopScheduler: ForceStopScheduler,
) : CoroutineWorker(context, params) {

    companion object {
        private const val LOG_TAG = "RelayKeepAliveWorker"
    }

    override suspend fun doWork(): Result {
        val token = tokenStore.token()
        if (token.isNullOrBlank()) {
            Logger.d(LOG_TAG, "doWork: no device token — skipping")
            return Result.success()
        }
        // The user disabled the gateway: do not start the service.
        if (!tokenStore.gatewayEnabled()) {
            Logger.d(LOG_TAG, "doWork: gateway disabled by user — skipping")
            return Result.success()
        }
        Logger.i(LOG_TAG, "doWork: re-arming RelayForegroundService")
        val serviceIntent = Intent(applicationContext, RelayForegroundService::class.java)
        try {
            // ContextCompat picks startForegroundService on API 26+ and falls back to
            // startService on pre-O.
            ContextCompat.startForegroundService(applicationContext, serviceIntent)
        } catch (e: Exception) {
            // The system may refuse a background service start; the next tick tries again.
            Logger.w(LOG_TAG, "doWork: startForegroundService refused: ${e.message} — will retry next tick")
        }
        // Unlike the receiver, the alarm is scheduled without re-reading the token, and even when
        // the service start was refused.
        forceStopScheduler.scheduleAlarm()
        // Every path returns success, so WorkManager never retries a run on its own; a refused
        // start waits for the next scheduled run.
        return Result.success()
    }
}
