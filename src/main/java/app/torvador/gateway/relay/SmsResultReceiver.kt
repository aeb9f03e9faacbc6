/*
 * Bridges system SMS result broadcasts to SmsResultLogic, which checks the action and request-id
 * constants defined here. onReceive runs on each broadcast and passes along the registry, relay
 * client and buffer. The report itself is sent later on SmsResultLogic's default scope.
 */
package app.torvador.gateway.relay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors

/** Receives SMS result broadcasts and hands them to [SmsResultLogic]. */
class SmsResultReceiver : BroadcastReceiver() {

    companion object {
        private const val logTag = "SmsResultReceiver"
        // SMS result broadcasts. Only `delivered` is reported to the relay
        // via DeliveryStatusReport.
        const val ACTION_SENT = "app.torvador.gateway.sms.action.SENT"
        const val ACTION_DELIVERED = "app.torvador.gateway.sms.action.DELIVERED"
        const val EXTRA_REQUEST_ID = "app.torvador.gateway.sms.extra.REQUEST_ID"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        // The system, not Hilt, creates receivers, so dependencies come from the application-level
        // entry point on every call.
        val entryPoint = EntryPointAccessors.fromApplication(
            app,
            SmsResultReceiverEntryPoint::class.java,
        )
        SmsResultLogic.handle(
            intent,
            entryPoint.outgoingSmsRegistry(),
            entryPoint.relayClient(),
            entryPoint.outgoingSmsBuffer(),
        )
    }
}
