package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact

/**
 * The decision logic for sending one persisted scheduled-SMS row: send it, re-arm it
 * for a later retry, or abandon it after too many failed attempts.
 */
object ScheduledSmsDispatchLogic {
    /**
     * Looks up [id], sends it via [api], and either deletes the row (success, or final
     * abandon) or re-arms the alarm through [scheduler] for a later retry.
     * [now] supplies the current time a retry is computed against.
     */
    suspend fun dispatch(
        id: String,
        store: ScheduledSmsStore,
        api: OutgoingSmsApi,
        scheduler: ScheduledSmsScheduler,
        notifier: ScheduledSmsNotifier,
        now: () -> Long = System::currentTimeMillis,
    ) {
        // A missing row means the message was already sent or abandoned, so nothing is sent twice.
        val scheduled = store.get(id) ?: run {
            Logger.d(TAG, "no stored message for id=$id — alarm is stale")
            return
        }

        // The start time is persisted before the send, so a row that carries it was already handed
        // to the API when this run began: its outcome is unknown, and it is reported, not resent.
        if (scheduled.dispatchStartedAt != null) {
            store.delete(id)
            notifier.notifyOutcomeUnknown(id, scheduled.phoneNumber)
            return
        }
        val dispatchStartedAt = now()
        store.markDispatchStarted(id, dispatchStartedAt)

        val result = api.sendSms(
            phone = scheduled.phoneNumber,
            message = scheduled.text,
            simSlot = scheduled.simSlot,
            sendTimeoutMs = SCHEDULED_SEND_TIMEOUT_MS,
        )
        when (result) {
            is OutgoingSmsResult.Sent -> {
                store.delete(id)
                Logger.i(TAG, "sent scheduled message to ${redact(scheduled.phoneNumber)} — row deleted")
            }
            is OutgoingSmsResult.Failed -> {
                // A stored attempts of 2 gives nextAttempts 3, so the message is abandoned. Counts
                // of 0 and 1 re-arm instead.
                val nextAttempts = scheduled.attempts + 1
                // Give up once the third attempt has failed.
                if (nextAttempts >= ScheduledSmsStore.MAX_ATTEMPTS) {
                    // Out of retries — delete the row (preventing any further alarm retry)
                    // and surface the failure as a notification instead of a silent drop.
                    store.delete(id)
                    notifier.notifyAbandoned(
                        id = id,
                        phoneNumber = scheduled.phoneNumber,
                        errorName = result.errorName,
                    )
                    Logger.w(TAG, "abandoned scheduled message to ${redact(scheduled.phoneNumber)} after $nextAttempts attempts (${result.errorName}) — row deleted")
                } else {
                    // Retry five minutes from now.
                    val nextAt = now() + ScheduledSmsStore.RETRY_DELAY_MILLIS
                    // The new count and time are stored before re-arming, so the alarm and the row
                    // agree on the next attempt.
                    store.recordAttempt(id, nextAttempts, nextAt)
                    scheduler.rearm(scheduled.copy(scheduledAt = nextAt, attempts = nextAttempts))
                    Logger.w(TAG, "attempt $nextAttempts failed (${result.errorName}) for ${redact(scheduled.phoneNumber)} — retrying")
                }
            }
            // Any other outcome leaves the row untouched.
            else -> {}
        }
    }

    // Upload timeout used for scheduled sends.
    private const val SCHEDULED_SEND_TIMEOUT_MS = 120_000L

    private const val TAG = "ScheduledSmsDispatch"
}
