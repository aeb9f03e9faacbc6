/*
 * Gives the scheduling screen one object for listing, scheduling and cancelling SMS sends, and for
 * checking and requesting exact-alarm permission. At construction it resolves the scheduler and
 * store from the application-level entry point, and it exposes the store's flows directly.
 * schedule and cancel delegate to the scheduler. openExactAlarmSettings tries the per-app settings
 * screen first and then a generic one, logging rather than throwing when neither exists.
 */
package app.torvador.gateway.scheduled

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.relay.ScheduledSms
import app.torvador.gateway.relay.ScheduledSmsEntryPoint
import app.torvador.gateway.relay.ScheduledSmsScheduler
import app.torvador.gateway.relay.ScheduledSmsStore

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.flow.Flow

/**
 * Thin UI-facing facade over the scheduling core (built by
 * [rememberScheduledSmsStateHolder]). It keeps the framework APIs the core depends
 * on (exact alarms, the Hilt entry point) out of the Compose layer.
 *
 * [canScheduleExact] exists because on Android 12 (API 31) and later the
 * `SCHEDULE_EXACT_ALARM` permission is **not** granted at install — the user must flip
 * it on in system settings. [openExactAlarmSettings] only fires for that API band; on
 * lower versions it is a no-op.
 *
 * Hilt cannot constructor-inject a `@Composable` holder, so this resolves the core
 * singletons via a [ScheduledSmsEntryPoint].
 */
class ScheduledSmsStateHolder(private val context: Context) {

    /**
     * fromApplication reads the entry point from the application component, so any Context works
     * here. This field must be declared first because the scheduler and store initializers below
     * read it during construction.
     */
    private val entryPoint: ScheduledSmsEntryPoint =
        EntryPointAccessors.fromApplication(context, ScheduledSmsEntryPoint::class.java)

    private val scheduler: ScheduledSmsScheduler = entryPoint.scheduledSmsScheduler()

    /**
     * Property initializers run in declaration order, and pending and pendingCount read store.
     * Moving them above this line would make them see an uninitialised store.
     */
    private val store: ScheduledSmsStore = entryPoint.scheduledSmsStore()

    /** Live list of scheduled SMS. */
    val pending: Flow<List<ScheduledSms>> = store.observeAll()

    /** Live count backing the dashboard "Scheduled" tile. */
    val pendingCount: Flow<Int> = store.observeCount()

    /**
     * Whether this process may schedule an exact alarm. Used to gate the
     * "send at exact time" option and to surface the settings nudge.
     */
    fun canScheduleExact(): Boolean = scheduler.canScheduleExact()

    /**
     * Schedule [text]/[phoneNumber] for the absolute instant [atMillis]. The caller is
     * responsible for having validated number + text non-blank and that [atMillis] is in
     * the future (see [ScheduleTime.isFarEnoughAhead]). Returns the [ScheduleOutcome] so
     * the dialog can confirm or surface an error.
     */
    suspend fun schedule(phoneNumber: String, text: String, atMillis: Long): ScheduleOutcome {
        // Only the number is trimmed; the message text is passed through unchanged, so its leading
        // and trailing spaces survive. The log line includes just the outcome's class name, not
        // the number or text.
        val outcome = scheduler.schedule(phoneNumber.trim(), text, atMillis)
        Logger.i(TAG, "schedule requested -> ${outcome::class.simpleName}")
        return outcome
    }

    /** Cancel a pending scheduled send by id. */
    suspend fun cancel(id: String) {
        scheduler.cancel(id)
    }

    /**
     * Deep-link to the per-app "Alarms & reminders" (exact alarm) settings screen so the
     * user can grant `SCHEDULE_EXACT_ALARM`. Only meaningful on API 31+; on lower
     * versions this is a no-op.
     */
    fun openExactAlarmSettings() {
        // S is API 31, the level where ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists, so older
        // devices return before building the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            // The package: URI points the settings screen at this app's own entry.
            data = Uri.parse("package:${context.packageName}")
            // The context may be the application context rather than an Activity, and starting an
            // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The per-app deep-link isn't available; fall back to the generic
            // exact-alarm settings screen.
            Logger.w(TAG, "per-app exact-alarm settings not available — falling back", e)
            // This intent is the same action without the package URI, so it opens the general
            // screen instead of this app's entry.
            val fallback = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // runCatching absorbs any failure, so this method returns normally even when no
            // settings screen can be started.
            runCatching { context.startActivity(fallback) }
                .onFailure { inner ->
                    Logger.w(TAG, "no exact-alarm settings screen on this device", inner)
                }
        }
    }

    private companion object { const val TAG = "ScheduledSmsStateHolder" }
}
