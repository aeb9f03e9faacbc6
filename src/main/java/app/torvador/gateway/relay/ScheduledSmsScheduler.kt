package app.torvador.gateway.relay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Arms `AlarmManager` alarms for scheduled local sends.
 *
 * The alarm fires an explicit broadcast to [ScheduledSmsReceiver]; every `PendingIntent` is
 * immutable, and the fire intent carries nothing but the ID of a stored row.
 *
 * Exact alarms (`setExactAndAllowWhileIdle`) are preferred. On API 31+ the exact-alarm
 * permission can be denied; when it is, this degrades to an inexact alarm and says so — it
 * does not claim exactness.
 *
 * Alarms do not survive a reboot, so they are re-armed from the store via [rearmAll].
 */
@Singleton
class ScheduledSmsScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: ScheduledSmsStore,
    private val notifier: ScheduledSmsNotifier,
) {
    /**
     * Looked up on every access instead of being cached; it is always taken from the application
     * context.
     */
    private val alarmManager: AlarmManager
        get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Whether exact alarms can be scheduled — always true below API 31, the system's word on
     * the exact-alarm permission above it.
     */
    fun canScheduleExact(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }

    /** Stores the schedule and arms its alarm. Returns how precisely it can fire. */
    suspend fun schedule(
        phoneNumber: String,
        text: String,
        atMillis: Long,
        simSlot: Int? = null,
        id: String = UUID.randomUUID().toString(),
    ): ScheduleOutcome {
        val row = ScheduledSms(
            id = id,
            phoneNumber = phoneNumber,
            text = text,
            scheduledAt = atMillis,
            simSlot = simSlot,
            attempts = 0,
            createdAt = System.currentTimeMillis(),
        )
        // The row is stored before the alarm is armed, so a failed arm still leaves a row that
        // rearmAll will try again after a restart.
        store.put(row)
        return arm(row)
    }

    /** Re-arms an already-stored row. */
    fun rearm(sms: ScheduledSms): ScheduleOutcome = arm(sms)

    private fun arm(row: ScheduledSms): ScheduleOutcome {
        val pending = pendingIntentFor(row.id, create = true)
            ?: return ScheduleOutcome.Failed("could not create alarm intent")

        // Checked on every arm, because the permission can change while the app runs.
        val canExact = canScheduleExact()
        return try {
            if (canExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    row.scheduledAt,
                    pending,
                )
                Logger.d(TAG, "armed exact alarm id=${row.id} to=${redact(row.phoneNumber)}")
                ScheduleOutcome.Scheduled(row.id)
            } else {
                // Honest downgrade: this alarm is inexact, and the outcome says so.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    row.scheduledAt,
                    pending,
                )
                Logger.i(TAG, "armed INEXACT alarm id=${row.id} — exact-alarm permission not granted")
                ScheduleOutcome.ScheduledInexact(row.id)
            }
        } catch (e: SecurityException) {
            // The system refused the alarm, e.g. the exact-alarm permission was revoked.
            Logger.w(TAG, "arm: denied by OS for id=${row.id}", e)
            // Either alarm call can throw; the row is kept, so a later rearm can try again.
            ScheduleOutcome.Failed("exact alarm denied by the system")
        }
    }

    /** Cancels the alarm of one schedule and deletes its row. */
    suspend fun cancel(id: String) {
        // A null here means no alarm is live for this id, e.g. after a reboot; the row is still
        // deleted.
        pendingIntentFor(id, create = false)?.let {
            alarmManager.cancel(it)
            // Cancelling the PendingIntent itself as well means a later lookup with FLAG_NO_CREATE
            // returns null for this id.
            it.cancel()
        }
        store.delete(id)
        Logger.d(TAG, "cancelled scheduled sms id=$id")
    }

    /** Wipes every schedule and its alarm. */
    suspend fun cancelAll() {
        for (row in store.all()) {
            pendingIntentFor(row.id, create = false)?.let {
                alarmManager.cancel(it)
                it.cancel()
            }
        }
        store.deleteAll()
        Logger.i(TAG, "cancelled all scheduled messages")
    }

    /**
     * Re-arms every stored row. Anything that was mid-dispatch when the process died is
     * resolved as a one-shot notification and removed, never re-sent.
     */
    suspend fun rearmAll() {
        // A row with a dispatch start time may already have been handed to the radio; only rows
        // without one are safe to arm again.
        val (inFlight, pending) = store.all().partition { it.dispatchStartedAt != null }
        for (row in inFlight) {
            // We cannot know whether the radio has it, so the only safe move is to surface
            // it and forget it — resending could double-deliver.
            store.delete(row.id)
            // The row is deleted before notifying, so a crash between the two loses the notice
            // rather than risking a second send.
            notifier.notifyOutcomeUnknown(row.id, row.phoneNumber)
            Logger.w(
                TAG,
                "scheduled message to ${redact(row.phoneNumber)} was in flight when the " +
                    "process died — not re-sending, outcome unknown",
            )
        }
        for (row in pending) {
            // The outcome is ignored; a row whose alarm is refused stays stored and is tried again
            // on the next rearmAll.
            arm(row)
        }
        Logger.i(TAG, "re-armed ${pending.size} scheduled messages, ${inFlight.size} unresolved")
    }

    private fun pendingIntentFor(id: String, create: Boolean): PendingIntent? {
        val intent = Intent(context, ScheduledSmsReceiver::class.java).apply {
            // The action, data URI and component must match exactly between create and lookup, or
            // cancel finds nothing and the alarm stays armed.
            action = ScheduledSmsReceiver.ACTION_FIRE
            // `data` gives each row a distinct identity. Extras are ignored when matching
            // an intent, so without this two schedules collide on a single PendingIntent and
            // cancelling one cancels the other.
            data = Uri.parse("torvador://scheduled/$id")
            putExtra(ScheduledSmsReceiver.EXTRA_ID, id)
        }

        // FLAG_IMMUTABLE because nothing needs to write into this intent.
        // FLAG_NO_CREATE on cancel avoids creating-then-cancelling.
        val flags = if (create) {
            // FLAG_UPDATE_CURRENT lets a repeated schedule with the same id replace the existing
            // alarm rather than add a second one.
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        }
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    companion object {
        private const val TAG = "ScheduledSmsScheduler"
        /**
         * Every alarm shares this request code; the per-row data URI is what keeps their
         * PendingIntents distinct.
         */
        private const val REQUEST_CODE = 0
    }
}
