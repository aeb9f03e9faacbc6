package app.torvador.gateway.relay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.torvador.gateway.core.Logger
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the per-row alarm and dispatches that single send through [ScheduledSmsDispatchLogic].
 *
 * The intent carries only the row id — never the number or message — so nothing sensitive sits in
 * `PendingIntent` extras. The row itself is read from the store by id at fire time.
 *
 * Dependencies are pulled from the Hilt application component via `EntryPointAccessors`.
 */
class ScheduledSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, so only the alarm built with ACTION_FIRE triggers a send.
        if (intent.action != ACTION_FIRE) return
        val id = intent.getStringExtra(EXTRA_ID)
        // Without an id there is no row to look up, so nothing is sent.
        if (id == null) {
            Logger.w(TAG, "fired with no id — ignoring")
            return
        }

        // A plain BroadcastReceiver has no field injection here, so dependencies come from the
        // application component.
        val entryPoint =
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                ScheduledSmsEntryPoint::class.java,
            )

        // The send runs off the main thread; goAsync() keeps the broadcast alive until it finishes.
        val pending = goAsync()
        scope.launch {
            try {
                ScheduledSmsDispatchLogic.dispatch(
                    id = id,
                    store = entryPoint.scheduledSmsStore(),
                    api = entryPoint.outgoingSmsApi(),
                    scheduler = entryPoint.scheduledSmsScheduler(),
                    notifier = entryPoint.scheduledSmsNotifier(),
                )
            } catch (e: Exception) {
                Logger.e(TAG, "dispatch failed for id=$id", e)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ScheduledSmsReceiver"
        const val ACTION_FIRE = "app.torvador.gateway.relay.action.SCHEDULED_SMS_FIRE"
        const val EXTRA_ID = "scheduled_sms_id"

        /** Process-wide scope for the async dispatch. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
