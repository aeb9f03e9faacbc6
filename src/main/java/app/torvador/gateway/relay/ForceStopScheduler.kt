/*
 * Keeps the relay recoverable by arming two independent wake-ups: a unique periodic WorkManager
 * job and a one-shot alarm broadcast. scheduleAll arms both, but only when a device token exists
 * and the gateway toggle is on. scheduleAlarm is public and skips those checks. Each alarm call
 * re-arms the same pending broadcast rather than adding another.
 */
package app.torvador.gateway.relay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Schedules both recovery lanes:
 *
 *  1. WorkManager periodic task (RelayKeepAliveWorker) — 15-min interval,
 *     enqueued with the KEEP policy so repeated scheduling is idempotent.
 *
 *  2. AlarmManager broadcast (RelayForceStopRecoveryReceiver) — fires
 *     10 minutes of wall-clock time after scheduling.
 */
@Singleton
class ForceStopScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: DeviceTokenStore,
) {
    private val logTag = "ForceStopScheduler"

    fun scheduleAll() {
        // A null or blank token returns before anything is scheduled. Already-enqueued work and
        // pending alarms are left as they are.
        if (tokenStore.token().isNullOrBlank()) {
            Logger.d(logTag, "scheduleAll: no device token — skipping")
            return
        }
        // Honour the user's "gateway enabled" toggle.
        if (!tokenStore.gatewayEnabled()) {
            Logger.d(logTag, "scheduleAll: gateway disabled by user — skipping")
            return
        }
        scheduleWorkManager()
        scheduleAlarm()
    }

    private fun scheduleWorkManager() {
        // Fifteen minutes is WorkManager's minimum periodic interval. The CONNECTED constraint
        // defers runs while the device is offline.
        val req = PeriodicWorkRequest.Builder(RelayKeepAliveWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // With KEEP, an existing job under this name wins and the new request is dropped. A
        // changed interval or constraint only applies after that job is cancelled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        Logger.d(logTag, "scheduleWorkManager: enqueued $WORK_NAME")
    }

    /**
     * Uses `setAlarmClock` for the wake path. On API 31+ without the
     * exact-alarm permission, falls back to a quiet `setAndAllowWhileIdle`
     * alarm that may fire late.
     */
    fun scheduleAlarm() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: run {
            Logger.w(logTag, "scheduleAlarm: no AlarmManager service")
            return
        }
        val intent = Intent(context, RelayForceStopRecoveryReceiver::class.java)
        // The fixed request code and explicit intent resolve to the same PendingIntent on every
        // call. Setting an alarm with an equal PendingIntent replaces the earlier one, so at most
        // one of these alarms is pending.
        val pi =
            PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // This is wall-clock time, matching the RTC-based calls below. For example, scheduling at
        // t sets the alarm for t + 600,000 ms.
        val triggerAt = System.currentTimeMillis() + ALARM_INTERVAL_MS

        // canScheduleExactAlarms exists only from API 31, hence the version guard. Below 31, the
        // alarm-clock path is always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !am.canScheduleExactAlarms()
        ) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            Logger.i(logTag, "scheduleAlarm: exact-alarm permission missing — quiet alarm in 10 min (may fire late, without network)")
            return
        }

        // The null show-intent means the system alarm-clock UI has nothing to open for this alarm.
        val info = AlarmManager.AlarmClockInfo(triggerAt, null)
        am.setAlarmClock(info, pi)
        Logger.d(logTag, "scheduleAlarm: wake-clock in 10 min")
    }

    companion object {
        private const val WORK_NAME = "relay_keep_alive"
        private const val ALARM_INTERVAL_MS = 10 * 60 * 1000L
        private const val REQUEST_CODE = 0x52454C41 // "RELA"
    }
}
