/*
 * Turns a delivery-result broadcast into a DeliveryStatusReport sent through RelayClient. handle
 * keeps only DELIVERED intents with a non-blank request id, resolves that id to a messageId, then
 * reports on a coroutine so the caller returns at once. One overload takes the scope from the
 * caller; the other uses the shared IO scope.
 */
package app.torvador.gateway.relay

import android.content.Intent
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.protocol.DeliveryStatusReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Logic for handling `SmsResultReceiver` broadcasts.
 *
 * Takes plain parameters (an `Intent?`, the outgoing registry, a `RelayClient`
 * and optionally the coroutine scope to report on).
 */
object SmsResultLogic {
    private const val logTag = "SmsResultLogic"

    /**
     * SupervisorJob keeps one failed report from cancelling this scope for later broadcasts; IO
     * suits the network call.
     */
    private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun handle(
        intent: Intent?,
        registry: OutgoingSmsRegistry,
        relayClient: RelayClient,
        outgoingSmsBuffer: OutgoingSmsBuffer? = null,
    ) {
        // Delegates with the shared scope, so reports started here outlive the broadcast that
        // caused them.
        handle(intent, registry, relayClient, defaultScope, outgoingSmsBuffer)
    }

    fun handle(
        intent: Intent?,
        registry: OutgoingSmsRegistry,
        relayClient: RelayClient,
        scope: CoroutineScope,
        outgoingSmsBuffer: OutgoingSmsBuffer? = null,
    ) {
        if (intent == null) return

        val action = intent.action
        if (action == null) return

        // Only DELIVERED is reported to the relay; any other action is dropped.
        if (action != SmsResultReceiver.ACTION_DELIVERED) {
            Logger.d(logTag, "ignoring action=${action} (only DELIVERED is handled here)")
            return
        }

        val requestId = intent.getStringExtra(SmsResultReceiver.EXTRA_REQUEST_ID)
        if (requestId.isNullOrBlank()) {
            Logger.w(logTag, "DELIVERED broadcast with no requestId extra — dropping")
            return
        }

        // The buffer entry is consumed first whatever happens next, so it is cleared even when the
        // registry answers. The registry's value wins, and the buffered value is used only when
        // the registry returns null.
        val messageId = outgoingSmsBuffer?.consumeOutgoing(requestId).let { registry.lookupAndRemove(requestId) ?: it }
        if (messageId == null) {
            // Without a registry entry there is no messageId to report against.
            Logger.d(logTag, "no registry entry for requestId=$requestId — dropping")
            return
        }

        // Fire-and-forget: handle returns before the report is sent, and errors are only logged in
        // the catch below, never rethrown.
        scope.launch {
            try {
                val event = DeliveryStatusReport(
                    messageId = messageId,
                    status = DeliveryStatusReport.STATUS_DELIVERED,
                    errorCode = -1,
                    errorName = "RESULT_OK",
                )
                val acked = relayClient.sendDeliveryStatus(event)
                Logger.i(logTag, "reported delivered messageId=$messageId requestId=$requestId sent=$acked")
            } catch (e: Exception) {
                Logger.w(logTag, "failed to report delivered for $messageId: ${e.message}")
            }
        }
    }
}
