package app.torvador.gateway.sms

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.SubscriptionManager

import androidx.core.content.PermissionChecker

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.E164
import app.torvador.gateway.core.Logger
import app.torvador.gateway.sms.internal.ISmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.OperatorRouter

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Outbound SMS sender.
 *
 * Pipeline:
 *   1. validate phone (E.164) + text non-empty + total length cap
 *   2. check SEND_SMS runtime permission
 *   3. resolve target SubscriptionId (explicit via multiSimSelector, otherwise via operatorRouter)
 *   4. issue unique requestId + register with SmsSendTracker BEFORE radio send
 *   5. divide message (ISmsDispatcher.divideMessage)
 *   6. build N PendingIntents via buildPendingIntentsFor
 *   7. dispatch sendSingle / sendMultipart
 *   8. await SENT callback (30s watchdog → SendTimeout)
 *   9. on SENT success (RESULT_OK) return SmsSendResult; non-OK maps via SmsErrorCodesForSender
 */
@Singleton
class SmsSender @Inject internal constructor(
    @ApplicationContext private val context: Context,
    private val multiSimSelector: MultiSimSelector,
    private val dispatcher: ISmsDispatcher,
    private val tracker: SmsSendTracker,
    private val operatorRouter: OperatorRouter,
) {

    @Volatile
    private var callbackReceiverRegistered: Boolean = false

    private val callbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Broadcasts without a request id cannot be matched to a pending send and are dropped;
            // a missing part index is treated as part 0.
            val requestId = intent.getStringExtra(SmsSendTracker.EXTRA_REQUEST_ID) ?: return
            val partIndex = intent.getIntExtra(SmsSendTracker.EXTRA_PART_INDEX, 0)
            when (intent.action) {
                SmsSendTracker.ACTION_SENT ->
                    tracker.onSentBroadcast(requestId, partIndex, resultCode)
                SmsSendTracker.ACTION_DELIVERED ->
                    tracker.onDeliveryBroadcast(requestId, partIndex, resultCode)
            }
        }
    }

    private fun ensureCallbackReceiverRegistered() {
        if (callbackReceiverRegistered) return
        // Re-checked under the lock so two concurrent first sends cannot both register the
        // receiver; the unlocked read above only skips the lock once registration has succeeded.
        synchronized(this) {
            if (callbackReceiverRegistered) return
            val filter = IntentFilter().apply {
                addAction(SmsSendTracker.ACTION_SENT)
                addAction(SmsSendTracker.ACTION_DELIVERED)
            }
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 a runtime receiver must declare its export state; NOT_EXPORTED
                    // keeps other apps from delivering forged SENT/DELIVERED results.
                    context.registerReceiver(callbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("DEPRECATION")
                    context.registerReceiver(callbackReceiver, filter)
                }
                // Set only after registerReceiver returns, so a failed registration leaves the
                // flag false and the next send tries again.
                callbackReceiverRegistered = true
                Logger.i(logTag, "SENT/DELIVERED callback receiver registered")
            } catch (e: Exception) {
                Logger.w(logTag, "callback receiver registration failed: ${e.message}")
            }
        }
    }

    companion object {
        const val SEND_SMS_PERMISSION = Manifest.permission.SEND_SMS

        /**
         * Default time to wait for the SENT callback before reporting SendTimeout.
         */
        const val DEFAULT_SEND_TIMEOUT_MS: Long = 30_000L

        /**
         * Hard cap on the concatenated text length.
         */
        const val MAX_TEXT_LENGTH: Int = 100_000

        const val MAX_PARTS: Int = 100
    }

    private val logTag = "SmsSender"

    /**
     * Send an SMS.
     *
     * @param phone destination in E.164 form
     * @param text UTF-8 string; will be divided into 1..N parts
     * @param subscriptionId explicit SubscriptionId, or SubscriptionManager.INVALID_SUBSCRIPTION_ID=-1
     *                       to let the operator router pick one
     * @param sendTimeoutMs watchdog deadline for each part's SENT callback; default 30 s
     */
    suspend fun sendSms(
        phone: String,
        text: String,
        subscriptionId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID,
        sendTimeoutMs: Long = DEFAULT_SEND_TIMEOUT_MS,
    ): CoreResult<SmsSendResult> {
        ensureCallbackReceiverRegistered()
        if (!E164.isValid(phone)) {
            return CoreResult.Failure(SmsSendError.InvalidPhone(phone))
        }
        if (text.isEmpty()) {
            return CoreResult.Failure(SmsSendError.EmptyText())
        }
        // Length is counted in UTF-16 chars, so 100,000 is a char cap, not a byte or part cap.
        if (text.length > MAX_TEXT_LENGTH) {
            return CoreResult.Failure(
                SmsSendError.TextTooLong(actual = text.length, max = MAX_TEXT_LENGTH),
            )
        }

        val permState = PermissionChecker.checkSelfPermission(context, SEND_SMS_PERMISSION)
        // An app-op denial means the permission is declared but the system blocks sending, so it
        // is reported apart from a plain missing grant.
        if (permState == PermissionChecker.PERMISSION_DENIED_APP_OP) {
            return CoreResult.Failure(SmsSendError.SendBlockedBySystem())
        }
        if (permState != PermissionChecker.PERMISSION_GRANTED) {
            return CoreResult.Failure(SmsSendError.PermissionDenied(SEND_SMS_PERMISSION))
        }

        // An explicit id goes through the selector; only INVALID_SUBSCRIPTION_ID (-1) hands the
        // choice to the router, whose own -1 falls back to the default subscription.
        val resolvedSubId = if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            multiSimSelector.resolveForSend(subscriptionId)
        } else {
            // Let the router pick a SIM for the destination; fall back to the
            // default subscription when it has no answer.
            operatorRouter.resolveForPhone(phone).let { resolved ->
                if (resolved == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    multiSimSelector.resolveDefaultSubscriptionId()
                } else {
                    resolved
                }
            }
        }

        val requestId = newRequestId()
        val messageParts = try {
            dispatcher.divideMessage(text, resolvedSubId)
        } catch (t: Throwable) {
            return CoreResult.Failure(t)
        }
        // An empty split of non-empty text is reported as TextTooLong with actual = 0.
        if (messageParts.isEmpty()) {
            return CoreResult.Failure(
                SmsSendError.TextTooLong(actual = 0, max = MAX_TEXT_LENGTH),
            )
        }
        // More than MAX_PARTS parts never reach the radio.
        if (messageParts.size > MAX_PARTS) {
            return CoreResult.Failure(SmsSendError.TextTooLong(actual = messageParts.size, max = MAX_PARTS))
        }

        // Registered only once the split is known good, and before any radio call, so a SENT
        // broadcast that arrives quickly still finds its waiter.
        val sentDeferred = tracker.expectSent(requestId)

        // One sent and one delivery intent per part, so index i of each list pairs with
        // messageParts[i]; a 3-part message gets 3 of each.
        val pendingIntents = tracker.buildPendingIntentsFor(
            context = context,
            requestId = requestId,
            parts = messageParts.size,
        )

        try {
            // A single part uses the single-message path with the first intent of each list; two
            // or more parts go out as one multipart send.
            if (messageParts.size == 1) {
                dispatcher.sendSingle(
                    subscriptionId = resolvedSubId,
                    phone = phone,
                    text = messageParts[0],
                    sentIntent = pendingIntents.sentIntents[0],
                    deliveryIntent = pendingIntents.deliveryIntents[0],
                )
            } else {
                dispatcher.sendMultipart(
                    subscriptionId = resolvedSubId,
                    phone = phone,
                    parts = messageParts,
                    sentIntents = ArrayList(pendingIntents.sentIntents),
                    deliveryIntents = ArrayList(pendingIntents.deliveryIntents),
                )
            }
        } catch (t: Throwable) {
            // The radio never took the message, so the tracker entry is dropped before reporting
            // the failure.
            tracker.cancelOne(requestId)
            return CoreResult.Failure(t)
        }

        return try {
            // Only the SENT callback is awaited; delivery reports may still arrive later through
            // the receiver and are not part of this result.
            val outcome = withTimeout(sendTimeoutMs * messageParts.size) { sentDeferred.await() }
            // -1 is the result code for success; any other code is named through
            // SmsErrorCodesForSender and returned as RadioRefused.
            if (outcome.errorCode == Activity.RESULT_OK) {
                CoreResult.Success(
                    SmsSendResult(
                        requestId = requestId,
                        to = phone,
                        parts = messageParts.size,
                        subscriptionId = resolvedSubId,
                        sentAt = System.currentTimeMillis(),
                    ),
                )
            } else {
                CoreResult.Failure(
                    SmsSendError.RadioRefused(
                        errorCode = outcome.errorCode,
                        errorName = SmsErrorCodesForSender.nameOf(outcome.errorCode),
                        requestId = requestId,
                    ),
                )
            }
        } catch (e: TimeoutCancellationException) {
            Logger.w(logTag, "sendSms timeout (${sendTimeoutMs}ms) for requestId=$requestId")
            // On timeout the waiter is removed so a late SENT broadcast for this request finds
            // nothing to complete.
            tracker.cancelOne(requestId)
            CoreResult.Failure(
                SmsSendError.SendTimeout(timeoutMs = sendTimeoutMs, requestId = requestId),
            )
        }
    }

    private fun hasSendSmsPermission(): Boolean =
        PermissionChecker.checkSelfPermission(context, SEND_SMS_PERMISSION) ==
            PermissionChecker.PERMISSION_GRANTED

    /**
     * The prefix plus a random UUID keeps ids distinct across concurrent sends sharing the one
     * receiver, for example req_ followed by 36 UUID characters.
     */
    private fun newRequestId(): String = "req_" + java.util.UUID.randomUUID().toString()
}
