/*
 * Links each SMS send to the platform's SENT and DELIVERED broadcasts and turns them into
 * DeliveryEvent values on a shared flow. A caller registers an awaiter with expectSent, builds
 * per-part PendingIntents with buildPendingIntentsFor and passes them to the send. The broadcast
 * handlers then call onSentBroadcast or onDeliveryBroadcast with the request id and part index
 * taken from the extras. The sentAwaiters map is the state shared between the waiting caller and
 * those callbacks, and cancelAll or cancelOne complete awaiters directly.
 */
package app.torvador.gateway.sms.internal

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.torvador.gateway.core.Logger
import app.torvador.gateway.sms.DeliveryEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tracks an in-flight SMS send through the platform's PendingIntent /
 * BroadcastReceiver callbacks and exposes a [DeliveryEvent] stream via
 * [deliveries].
 */
internal class SmsSendTracker {

    /**
     * These actions and extra keys are written by buildBroadcast, and the receiving side must read
     * the same keys to route a result back here.
     */
    companion object {
        const val ACTION_SENT = "app.torvador.gateway.sms.action.SENT"
        const val ACTION_DELIVERED = "app.torvador.gateway.sms.action.DELIVERED"
        /** Extras marking the request + part for routing inside our BroadcastReceivers. */
        const val EXTRA_REQUEST_ID = "app.torvador.gateway.sms.extra.REQUEST_ID"
        const val EXTRA_PART_INDEX = "app.torvador.gateway.sms.extra.PART_INDEX"
    }

    private val logTag = "SmsSendTracker"

    /** Result code reported by a SENT broadcast. */
    data class SentOutcome(val errorCode: Int)

    /**
     * Pending sent-result awaiters keyed by requestId. The deferred completes
     * as soon as the SENT broadcast lands.
     */
    private val sentAwaiters = ConcurrentHashMap<String, CompletableDeferred<SentOutcome>>()

    /** SENT results still to come per requestId, set when its per-part intents are built. */
    private val partsPending = ConcurrentHashMap<String, Int>()

    /**
     * There is no replay and there are 64 buffered slots. With no collector, tryEmit drops events.
     * Once collectors lag by 64 events, tryEmit fails and the event is lost rather than blocking
     * the broadcast callback.
     */
    private val _deliveries = MutableSharedFlow<DeliveryEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    val deliveries: SharedFlow<DeliveryEvent> = _deliveries.asSharedFlow()

    /**
     * Creates a deferred that resolves once a SENT broadcast arrives for this
     * [requestId].
     */
    fun expectSent(requestId: String): CompletableDeferred<SentOutcome> {
        val deferred = CompletableDeferred<SentOutcome>()
        /**
         * A second call with the same requestId replaces the earlier deferred, which is then no
         * longer reachable from this map.
         */
        sentAwaiters[requestId] = deferred
        return deferred
    }

    /**
     * Wraps the SENT/DELIVERED PendingIntents for a multipart send. Each part
     * gets its own PendingIntent so a single dropped fragment is observable.
     */
    fun buildPendingIntentsFor(
        context: Context?,
        requestId: String,
        parts: Int,
    ): PendingIntentsBundle {
        val sent = ArrayList<PendingIntent>(parts)
        val delivered = ArrayList<PendingIntent>(parts)
        // Request codes derived from the requestId keep each part's
        // PendingIntent distinct; DELIVERED codes are offset by 1000.
        val baseRequestCode = requestId.hashCode() and 0x7FFFFFFF
        partsPending[requestId] = parts
        // parts = 0 yields two empty lists.
        repeat(parts) { idx ->
            sent.add(buildBroadcast(context, baseRequestCode + idx, ACTION_SENT, requestId, idx))
            delivered.add(buildBroadcast(context, baseRequestCode + 1000 + idx, ACTION_DELIVERED, requestId, idx))
        }
        return PendingIntentsBundle(sent, delivered)
    }

    data class PendingIntentsBundle(
        val sentIntents: List<PendingIntent>,
        val deliveryIntents: List<PendingIntent>,
    )

    /** Handles a SENT broadcast for [requestId]. */
    fun onSentBroadcast(requestId: String, partIndex: Int, resultCode: Int) {
        /**
         * The awaiter completes on the first failed part or once every part is sent, so a dropped
         * fragment of a multipart send fails the send. Parts after that find no entry and are only
         * logged.
         */
        val partsLeft = partsPending.computeIfPresent(requestId) { _, n -> n - 1 } ?: 0
        val last = resultCode != Activity.RESULT_OK || partsLeft <= 0
        val awaiter = if (last) sentAwaiters.remove(requestId) else sentAwaiters[requestId]
        if (awaiter == null) {
            Logger.w(logTag, "Orphan sent-broadcast for requestId=$requestId part=$partIndex")
            return
        }
        if (last) {
            partsPending.remove(requestId)
            awaiter.complete(SentOutcome(resultCode))
        }
        /**
         * Any code other than RESULT_OK is reported as Failed with its symbolic name.
         */
        val event = if (resultCode == Activity.RESULT_OK) {
            DeliveryEvent.Sent(requestId, partIndex, resultCode, System.currentTimeMillis())
        } else {
            DeliveryEvent.Failed(
                requestId = requestId,
                partIndex = partIndex,
                errorCode = resultCode,
                errorName = SmsErrorCodes.nameOf(resultCode),
                timestampMillis = System.currentTimeMillis(),
            )
        }
        _deliveries.tryEmit(event)
    }

    /** Handles a DELIVERED broadcast for [requestId]. */
    fun onDeliveryBroadcast(requestId: String, partIndex: Int, resultCode: Int) {
        // No awaiter is involved here, so every DELIVERED broadcast, for any part, emits an event.
        val event = if (resultCode == Activity.RESULT_OK) {
            DeliveryEvent.Delivered(requestId, partIndex, resultCode, System.currentTimeMillis())
        } else {
            DeliveryEvent.Failed(
                requestId = requestId,
                partIndex = partIndex,
                errorCode = resultCode,
                errorName = SmsErrorCodes.nameOf(resultCode),
                timestampMillis = System.currentTimeMillis(),
            )
        }
        _deliveries.tryEmit(event)
    }

    /**
     * Cancels every pending sent-awaiter, completing each with [errorCode]
     * so suspended callers waiting on the sent broadcast don't hang forever.
     */
    fun cancelAll(errorCode: Int = 0) {
        // The default 0 equals Activity.RESULT_CANCELED, so waiters see a non-OK outcome. Calling
        // complete on an already completed deferred returns false and leaves its value unchanged.
        // Each entry is removed and completed one by one, so an awaiter added meanwhile is either
        // completed here or left waiting for its own broadcast.
        sentAwaiters.keys.forEach { cancelOne(it, errorCode) }
    }

    /** Cancel a single in-flight send if it's still pending. */
    fun cancelOne(requestId: String, errorCode: Int = 0) {
        partsPending.remove(requestId)
        sentAwaiters.remove(requestId)?.complete(SentOutcome(errorCode))
    }

    private fun buildBroadcast(
        context: Context?,
        requestCode: Int,
        action: String,
        requestId: String,
        partIndex: Int,
    ): PendingIntent {
        val intent = Intent(action)
        // Explicit package so the broadcast is only delivered inside this app.
        intent.setPackage(context?.packageName ?: "unknown")
        intent.putExtra(EXTRA_REQUEST_ID, requestId)
        intent.putExtra(EXTRA_PART_INDEX, partIndex)

        // FLAG_IMMUTABLE is added only on Android 12 (S) and later.
        val baseFlags = PendingIntent.FLAG_UPDATE_CURRENT
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            baseFlags or PendingIntent.FLAG_IMMUTABLE
        } else {
            baseFlags
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }
}
