package app.torvador.gateway.relay

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.sms.MultiSimSelector
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Receives SMS while the relay service runs: reports each one to the cloud, hands it to the
 * forwarders and journals RECEIVE_OFF when receiving is turned off. A change of the forwarder
 * configuration announced by the relay drops the dispatch client's cached config.
 */
@Singleton
class IncomingSmsForwarder @Inject constructor(
    @ApplicationContext private val context: Context,
    private val relayClient: RelayClient,
    private val dispatchClient: ForwarderDispatchClient,
    private val messageJournal: MessageJournal,
    private val deviceTokenStore: DeviceTokenStore,
    private val multiSimSelector: MultiSimSelector,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var registered: BroadcastReceiver? = null
    private var changesJob: Job? = null

    fun isRegistered(): Boolean = registered != null

    fun start(service: Service) {
        if (registered != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
                if (messages.isEmpty()) return
                val sender = messages[0].originatingAddress ?: return
                val text = messages.joinToString("") { it.messageBody.orEmpty() }
                val subId = intent.getIntExtra("subscription", -1)
                val slot = multiSimSelector.listActiveSims().firstOrNull { it.subscriptionId == subId }?.slotIndex
                val pending = goAsync()
                scope.launch {
                    try {
                        onSms(sender, text, slot)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
        service.registerReceiver(receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        registered = receiver
        changesJob = scope.launch { relayClient.forwardersChanged.collect { dispatchClient.invalidateCache() } }
        Logger.i(logTag, "SMS receiver registered")
    }

    fun stop(service: Service) {
        val receiver = registered ?: return
        registered = null
        changesJob?.cancel()
        runCatching { service.unregisterReceiver(receiver) }
        Logger.i(logTag, "SMS receiver unregistered")
    }

    private suspend fun onSms(sender: String, text: String, simSlot: Int?) {
        val now = System.currentTimeMillis()
        deviceTokenStore.setLastMessageAt(now)
        if (!deviceTokenStore.forwardReceivedCached()) {
            messageJournal.record(maskedSender = sender.redact(), outcome = JournalOutcome.RECEIVE_OFF)
            return
        }
        val reported = relayClient.sendSmsReceived(sender, text, Instant.ofEpochMilli(now).toString())
        Logger.i(logTag, "SMS from ${sender.redact()} reported=$reported")
        dispatchClient.dispatch(sender, text, simSlot)
    }

    private val logTag = "IncomingSmsForwarder"
}
