package app.torvador.gateway.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.torvador.gateway.R
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts user-visible notifications for two scheduled-SMS outcomes:
 *
 *  - **Abandoned after retries** — the SMS never left the phone and we gave up.
 *  - **Outcome unknown in-flight** — the process was killed mid-send, so the SMS may or may not
 *    have hit a carrier. The user must verify with the recipient rather than assume it was lost.
 *
 * These expect the user to act, so they get their own default-importance channel and an entry in
 * the notification shade.
 */
@Singleton
class ScheduledSmsNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Terminal failure: the queued SMS was abandoned without ever reaching the carrier. */
    fun notifyAbandoned(id: String, phoneNumber: String, errorName: String) {
        val title = context.getString(R.string.scheduled_sms_failed_title)
        // Notifications are visible outside the app, so the recipient is redacted.
        val body = context.getString(R.string.scheduled_sms_failed_body, phoneNumber.redact())
        post(id, title, body, reason = "abandoned after retries (error=$errorName)")
    }

    /** Crash-restore found an in-flight send whose outcome we cannot determine. */
    fun notifyOutcomeUnknown(id: String, phoneNumber: String) {
        val title = context.getString(R.string.scheduled_sms_unknown_title)
        val body = context.getString(R.string.scheduled_sms_unknown_body, phoneNumber.redact())
        post(id, title, body, reason = "in-flight when the process died")
    }

    private fun post(id: String, title: String, body: String, reason: String) {
        // The channel must exist before posting on O and later or the notification is dropped.
        ensureChannel()
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
        val managerCompat = NotificationManagerCompat.from(context)
        // When notifications are disabled only a log line is left.
        // This is diagnostic metadata only — never the message body.
        if (!managerCompat.areNotificationsEnabled()) {
            Logger.w(TAG, "notification suppressed ($reason) — notifications disabled")
            return
        }
        try {
            // The notification id is derived from the row id, so repeated notices for the same row
            // replace each other instead of stacking; distinct ids can still collide on the same
            // hash.
            managerCompat.notify(id.hashCode(), notification)
        } catch (ex: SecurityException) {
            Logger.w(TAG, "notification denied ($reason)", ex)
        }
    }

    private fun ensureChannel() {
        // Channels only exist from Android O; older versions post straight through the builder
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel settings are fixed once created, so an existing channel is left as the user
        // configured it and never recreated.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(CHANNEL_ID, context.getString(R.string.scheduled_sms_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.getString(R.string.scheduled_sms_channel_description)
            }
        nm.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "ScheduledSmsNotifier"
        private const val CHANNEL_ID = "scheduled_sms"
    }
}
