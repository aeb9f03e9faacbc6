/*
 * Decides on each self-check whether to show, hold back or withdraw a high-priority warning that
 * the phone may put the app to sleep. onSelfCheck is the entry point. It shares one piece of state
 * with clear through DeviceTokenStore: the time of the last warning, where zero means no warning
 * is outstanding. post writes vendor-specific Russian instructions, wraps the probe's settings
 * intent so a tap opens that screen, makes sure the channel exists and notifies. clear cancels the
 * same fixed notification id.
 */
package app.torvador.gateway.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Re-surfaces the vendor battery warning whenever the OEM power restriction is
 * still on.
 *
 * It keeps posting, at most once per [REMIND_INTERVAL_MS], until the restriction
 * is gone.
 */
@Singleton
class PowerRestrictionNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deviceTokenStore: DeviceTokenStore,
    private val probe: PowerRestrictionProbe,
) {
    /**
     * Called for every self-check.
     *
     * [restricted] is what this self-check just read; [vendorTag] picks the
     * vendor-specific instructions. Neither is stored.
     *
     * Clearing is not gated on the reminder interval: the throttle governs how
     * often we warn, never whether we stop.
     */
    fun onSelfCheck(restricted: Boolean, vendorTag: String) {
        if (!restricted) {
            clear()
            return
        }
        val now = System.currentTimeMillis()
        val last = deviceTokenStore.lastPowerWarningAt()
        // A zero timestamp posts at once; otherwise the gap must reach 86,400,000 ms, so a warning
        // 20 hours ago (72,000,000 ms) is skipped. If the clock moves backwards, the gap is
        // negative, so posting waits until the clock passes the stored time again.
        if (last != 0L && now - last < REMIND_INTERVAL_MS) return

        post(vendorTag)
        // This is stored even when post showed nothing because notifications were off or notify
        // threw, so those cases also start the 24-hour wait.
        deviceTokenStore.setLastPowerWarningAt(now)
    }

    /**
     * Withdraws the warning and forgets the timestamp, so a device that later
     * regresses is warned again immediately rather than a day after.
     */
    private fun clear() {
        // A zero timestamp means nothing is outstanding, so healthy self-checks skip the cancel,
        // the store write and the log line.
        if (deviceTokenStore.lastPowerWarningAt() == 0L) return
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        deviceTokenStore.setLastPowerWarningAt(0L)
        Logger.i(TAG, "power restriction cleared — warning withdrawn")
    }

    private fun post(vendorTag: String) {
        ensureChannel()
        val body = buildString {
            append(
                "Телефон пока может усыпить приложение, и тогда сообщения перестанут " +
                    "приходить — без всякого предупреждения."
            )
            append("\n\n")
            // The tag must match exactly and is case-sensitive, so "samsung" gets the generic
            // text; "REALME" and "OPPO" share the same steps.
            append(
                when (vendorTag) {
                    "REALME" ->
                        "Что сделать: Настройки → Батарея → TorvaDor → разрешить фоновую работу и автозапуск."
                    "SAMSUNG" ->
                        "Что сделать: Настройки → Обслуживание устройства → Батарея → " +
                            "добавить TorvaDor в «Никогда не переводить в спящий режим»."
                    "XIAOMI" ->
                        "Что сделать: Настройки → Приложения → TorvaDor → включить «Автозапуск», " +
                            "а в «Экономия заряда батареи» выбрать «Без ограничений»."
                    "OPPO" ->
                        "Что сделать: Настройки → Батарея → TorvaDor → разрешить фоновую работу и автозапуск."
                    "HUAWEI" ->
                        "Что сделать: Настройки → Батарея → Запуск приложений → TorvaDor → включить «Управлять вручную» и все переключатели."
                    else ->
                        "Что сделать: разрешите приложению работать в фоне без ограничений экономии заряда."
                },
            )
            append("\n\nНажмите, чтобы открыть нужный экран настроек.")
        }

        // NEW_TASK is needed because the activity is started from a notification rather than from
        // an activity.
        val intent = probe.settingsIntent()
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so each post
        // swaps in the latest settings intent.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // With auto-cancel off, tapping opens settings but leaves the warning up; the user can
        // still swipe it away, and clear removes it once the restriction is gone.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("TorvaDor может перестать пересылать сообщения")
            .setContentText("Нужно разрешить работу в фоне — иначе пересылка остановится.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(false)
            .setOngoing(false)
            .build()

        val manager = NotificationManagerCompat.from(context)
        // The notification is built before this check, but nothing is posted when the user has
        // turned notifications off.
        if (!manager.areNotificationsEnabled()) {
            Logger.w(TAG, "power warning suppressed — notifications disabled")
            return
        }
        // A SecurityException from notify is logged and not rethrown, so a denied post never fails
        // the self-check.
        try {
            manager.notify(NOTIFICATION_ID, notification)
            Logger.i(TAG, "power restriction warning posted (vendor=$vendorTag)")
        } catch (e: SecurityException) {
            Logger.w(TAG, "power warning denied", e)
        }
    }

    private fun ensureChannel() {
        // Channels exist only from API 26; on older devices the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, and the app cannot raise its importance later, so
        // changes to these settings do not reach devices that already have the channel.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Надёжность шлюза",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description =
                    "Предупреждения о настройках телефона, из-за которых пересылка может остановиться"
            },
        )
    }

    companion object {
        private const val TAG = "PowerRestrictionNotifier"
        private const val CHANNEL_ID = "gateway_reliability"
        /**
         * post and clear share this fixed id, so a new warning replaces the previous one instead
         * of stacking.
         */
        private const val NOTIFICATION_ID = 4711

        /** Minimum gap between two warnings while the restriction persists. Clearing is immediate. */
        const val REMIND_INTERVAL_MS = 24L * 60 * 60 * 1000
    }
}
