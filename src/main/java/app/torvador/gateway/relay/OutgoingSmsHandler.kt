package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.relay.protocol.DeliveryStatusReport
import app.torvador.gateway.relay.protocol.SmsCommand
import app.torvador.gateway.relay.protocol.SmsSendMessage
import app.torvador.gateway.relay.protocol.SmsSentMessage
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Drives the relay outbound-SMS pipeline:
 *  - subscribes to [RelayClient.incomingWrapped] and [RelayClient.incomingMessages] (legacy V1),
 *  - validates E.164 + non-empty body,
 *  - reports the outcome back over the relay so receivers
 *    can correlate `sent` / `failed`.
 *
 * Dedup: ids are held in memory for 10 min so a server
 * retransmit can't trigger a second radio send.
 */
@Singleton
class OutgoingSmsHandler @Inject constructor(
    private val relayClient: RelayClient,
    private val outgoingSmsApi: OutgoingSmsApi,
    private val registry: OutgoingSmsRegistry,
    /** Persists radio id → relay id so a DELIVERED after a restart still finds its relay id. */
    private val outgoingSmsBuffer: OutgoingSmsBuffer,
    private val sendPacer: SendPacer,
    /**
     * Persisted idempotency ledger: a server retry of the SAME id after a
     * process death replays a success ack instead of re-sending.
     */
    private val sentLedger: SentSmsLedger,
    /**
     * Handles the `sms:schedule` / `sms:schedule:cancel` control frames.
     */
    internal val scheduledSmsScheduler: ScheduledSmsScheduler,
) {

    @Volatile private var consumerJob: Job? = null
    internal val logTag = "OutgoingSmsHandler"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The merged flows still share
     * one collecting coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Dedup entries keep the prior outcome (`result`) so a duplicate
     * id replays a sent/failed report without re-sending. The
     * `null` result is an in-flight marker (sending not yet complete):
     * a duplicate arriving inside that window is dropped instead of
     * double-sending. WRAPPED (requestId) and LEGACY (messageId)
     * frames live in SEPARATE maps.
     */
    private data class DedupEntry(val result: OutgoingSmsResult?, val atMillis: Long)

    private val recentWrapped = ConcurrentHashMap<String, DedupEntry>()
    private val recentLegacy = ConcurrentHashMap<String, DedupEntry>()

    @Synchronized
    fun start() {
        // start() is synchronized and idempotent, so repeated calls never put a second collector
        // on the same relay flows.
        if (consumerJob?.isActive == true) {
            Logger.d(logTag, "start(): already running — no-op")
            return
        }
        Logger.d(logTag, "start(): subscribing to RelayClient.incomingMessages + incomingWrapped")
        consumerJob = scope.launch {
            merge(
                relayClient.incomingWrapped.onEach { handleWrapped(it) },
                relayClient.incomingMessages.onEach { handle(it) },
                // Schedule / cancel control frames; failures are only logged.
                relayClient.scheduleRequests.onEach { msg ->
                    val c = msg.payload
                    Logger.i(logTag, "sms:schedule id=${c.id} at=${c.sendAt}")
                    // Exceptions are caught here. Without this, an exception from schedule would
                    // end the merged collector, and with it the SMS consumers.
                    runCatching {
                        scheduledSmsScheduler.schedule(
                            c.phoneNumber, c.text, c.sendAt, c.simSlot, c.id,
                        )
                    }.onFailure {
                        Logger.w(logTag, "sms:schedule failed: ${it.message}")
                    }
                },
                relayClient.scheduleCancels.onEach { msg ->
                    Logger.i(logTag, "sms:schedule:cancel id=${msg.payload.id}")
                    // This is caught for the same reason as schedule: one bad cancel must not stop
                    // the merged collection.
                    runCatching { scheduledSmsScheduler.cancel(msg.payload.id) }
                        .onFailure { Logger.w(logTag, "sms:schedule:cancel failed: ${it.message}") }
                },
            ).collect { /* handled inline */ }
        }
    }

    @Synchronized
    fun stop() {
        // Cancelling the consumer also cancels any send it is running. The claim that send made
        // stays in the dedup map until it is swept, so a redelivery inside the TTL is dropped as
        // in flight.
        consumerJob?.cancel()
        consumerJob = null
        Logger.d(logTag, "stop(): consumer cancelled")
    }

    internal fun shutdown() {
        stop()
        // Cancelling the scope ends every coroutine launched in it, after stop() has cleared
        // consumerJob.
        runCatching { scope.cancel() }
    }

    internal suspend fun handleWrapped(msg: SmsSendMessage) {
        val requestId = msg.payload.requestId
        val phoneNumber = msg.payload.phoneNumber
        val text = msg.payload.text
        val simSlot = msg.payload.simSlot
        Logger.d(
            logTag,
            "handleWrapped: requestId=$requestId phoneNumber=${phoneNumber.redact()} len=${text.length} simSlot=$simSlot",
        )

        // Validate phone + body. Reply with sms:sent status=failed so the
        // receiver never sits waiting for a confirmation that won't come.
        validate(phoneNumber, text)?.let { (code, name) ->
            sendFailedWrapped(requestId, code, name)
            // Invalid input is neither claimed nor recorded, so a resent frame is validated again
            // and fails the same way.
            return
        }

        // Dedup by requestId. A second message with the same requestId means
        // the relay re-delivered — DO NOT re-send to the radio; replay the
        // recorded outcome instead.
        sweepExpired(recentWrapped)
        // A null result is the in-flight claim. A non-null one is a finished outcome that gets
        // replayed with no radio send.
        recentWrapped[requestId]?.let { cached ->
            if (cached.result == null) {
                // Still in flight: the send for this requestId is underway in a
                // sibling coroutine, which will report the outcome. Drop the dup.
                Logger.w(
                    logTag,
                    "handleWrapped: duplicate requestId=$requestId still in flight — dropping",
                )
                return
            }
            Logger.w(
                logTag,
                "handleWrapped: duplicate requestId=$requestId — replaying outcome, NOT resending",
            )
            replyWrapped(requestId, cached.result)
            return
        }

        // Persisted idempotency across process death — confirmed successes only.
        // Replay the recorded success ack; never touch the radio.
        sentLedger.findSent("w:$requestId")?.let { radioRequestId ->
            Logger.w(
                logTag,
                "handleWrapped: requestId=$requestId already sent in a prior process — replaying " +
                    "ack, NOT resending",
            )
            // The ledger only holds the radio id of a confirmed success. Replaying it through
            // replyWrapped binds that id in the registry again before the `sent` report.
            replyWrapped(requestId, OutgoingSmsResult.Sent(radioRequestId))
            return
        }

        // Claim the slot before the (suspending) send so a near-simultaneous
        // duplicate frame arriving mid-send hits the in-flight drop above
        // instead of double-sending the radio.
        recentWrapped[requestId] = DedupEntry(result = null, atMillis = System.currentTimeMillis())

        // Pacing ahead of the radio hand-off (see SendPacer). Sits
        // AFTER every dedup/ledger short-circuit, so replays burn no send slot.
        sendPacer.awaitTurn()

        // Short bounded retry for a TRANSIENT failure, backing off per
        // TRANSIENT_RETRY_DELAYS_MS; other outcomes return at once.
        var result = attemptSend(phoneNumber, text, simSlot)
        // There are at most three attempts: the first, then one retry after each delay in
        // TRANSIENT_RETRY_DELAYS_MS. With 5 000 and 15 000 ms, a request that stays transient
        // holds its in-flight claim for at least 20 s plus the send time.
        for ((attempt, backoffMs) in TRANSIENT_RETRY_DELAYS_MS.withIndex()) {
            if (result !is OutgoingSmsResult.Failed ||
                !isTransientFailure(result.errorCode)
            ) break
            Logger.w(
                logTag,
                "handleWrapped: transient failure code=${result.errorCode} for " +
                    "requestId=$requestId — retry ${attempt + 1}/${TRANSIENT_RETRY_DELAYS_MS.size} in ${backoffMs}ms",
            )
            delay(backoffMs)
            result = attemptSend(phoneNumber, text, simSlot)
        }

        // Still transient after the budget: release the claim so a later
        // redelivery of the same requestId gets its own attempt. Other
        // outcomes are cached for dedup + replay.
        if (result is OutgoingSmsResult.Failed &&
            isTransientFailure(result.errorCode)
        ) {
            // The claim is dropped instead of cached, so a transient result is never replayed. A
            // redelivery inside the TTL goes through pacing and sending again.
            recentWrapped.remove(requestId)
        } else {
            recentWrapped[requestId] =
                DedupEntry(result = result, atMillis = System.currentTimeMillis())
        }

        // Persist a confirmed success BEFORE reporting so a crash
        // between here and the reply still replays on restart.
        if (result is OutgoingSmsResult.Sent) {
            // result.requestId is the radio-side id, stored under the `w:` key. The relay
            // requestId is only part of the key.
            sentLedger.recordSent("w:$requestId", result.requestId)
        }
        replyWrapped(requestId, result)
    }

    private suspend fun attemptSend(
        phoneNumber: String,
        text: String,
        simSlot: Int?,
    ): OutgoingSmsResult =
        try {
            outgoingSmsApi.sendSms(phoneNumber, text, simSlot)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(logTag, "attemptSend: sendSms threw: ${e.message}")
            // 1007 is in isTransientFailure, so a thrown sendSms on the wrapped path is retried
            // like a radio-side transient error.
            OutgoingSmsResult.Failed(
                errorCode = DeliveryStatusReport.CLIENT_ERROR_TRANSIENT_RADIO,
                errorName = "exception_${e.javaClass.simpleName}",
            )
        }

    private suspend fun replyWrapped(requestId: String, result: OutgoingSmsResult) {
        when (result) {
            is OutgoingSmsResult.Sent -> {
                // Bind the radio id ↔ relay client id BEFORE the report
                // goes out, so a fast delivery callback can't race past
                // the mapping.
                registry.put(result.requestId, requestId)
                outgoingSmsBuffer.saveOutgoing(result.requestId, requestId)
                // A success is reported with errorCode -1. Failures carry a code from
                // mapRadioErrorToClientError.
                val sentReported = relayClient.sendSmsSentMessage(
                    requestId = requestId,
                    status = SmsSentMessage.STATUS_SENT,
                    errorCode = -1,
                )
                Logger.i(
                    logTag,
                    "handleWrapped: sent requestId=$requestId radioRequestId=${result.requestId} reportSent=$sentReported"
                )
            }
            is OutgoingSmsResult.Failed -> {
                val errorCode = mapRadioErrorToClientError(result.errorCode)
                // Codes 1003, 1004 and 1007 go out as `unconfirmed` instead of `failed`. 1007 is
                // the code attemptSend gives a thrown send, so a send that still throws after the
                // retry budget is reported here, not as a plain failure.
                val notConfirmed = errorCode == DeliveryStatusReport.CLIENT_ERROR_SEND_TIMEOUT ||
                    errorCode == DeliveryStatusReport.CLIENT_ERROR_RADIO_REFUSED ||
                    errorCode == DeliveryStatusReport.CLIENT_ERROR_TRANSIENT_RADIO
                if (notConfirmed) {
                    // Not a send confirmation — report `unconfirmed` rather
                    // than `failed`. The radio id ↔ relay id mapping lands
                    // before the report.
                    result.requestId?.let { reqId ->
                        registry.put(reqId, requestId)
                        outgoingSmsBuffer.saveOutgoing(reqId, requestId)
                    }
                    Logger.w(
                        logTag,
                        "handleWrapped: unconfirmed requestId=$requestId code=$errorCode " +
                            "name=${result.errorName} radioRequestId=${result.requestId}",
                    )
                    val reported = relayClient.sendSmsSentMessage(
                        requestId = requestId,
                        status = SmsSentMessage.STATUS_UNCONFIRMED,
                        errorCode = errorCode,
                    )
                    Logger.d(logTag, "handleWrapped: unconfirmed reported sent=$reported")
                } else {
                    Logger.w(
                        logTag,
                        "handleWrapped: failed requestId=$requestId code=$errorCode name=${result.errorName}"
                    )
                    // Only codes outside 1003, 1004 and 1007 reach this branch, for example 1001,
                    // 1002, 1005 and 1006.
                    sendFailedWrapped(requestId, errorCode, result.errorName)
                }
            }
        }
    }

    /**
     * Path for the legacy V1 `deviceSms` frame.
     */
    internal suspend fun handle(cmd: SmsCommand) {
        Logger.d(logTag, "handle: messageId=${cmd.messageId} to=${cmd.to.redact()} len=${cmd.message.length}")

        validate(cmd.to, cmd.message)?.let { (code, name) ->
            sendFailed(messageId = cmd.messageId, errorCode = code, errorName = name)
            return
        }

        // Dedup by messageId. A second `deviceSms:<messageId>` means the
        // server re-delivered — DO NOT re-send to the radio. We re-emit the
        // recorded status so the server still learns the outcome. The ledger
        // `l:` namespace keeps legacy ids apart from wrapped ones.
        sweepExpired(recentLegacy)
        // Legacy messageIds have their own map, so the same string used as a wrapped requestId
        // never collides with them.
        recentLegacy[cmd.messageId]?.let { cached ->
            if (cached.result == null) {
                // In-flight sibling send for this messageId — the first
                // processor reports the outcome. Drop the dup to avoid a
                // double report.
                Logger.w(
                    logTag,
                    "handle: duplicate messageId=${cmd.messageId} still in flight — dropping",
                )
                return
            }
            Logger.w(
                logTag,
                "handle: duplicate messageId=${cmd.messageId} — replaying outcome, NOT resending",
            )
            replyLegacy(cmd.messageId, cached.result)
            return
        }

        // Persisted idempotency (legacy namespace): replay a prior process's
        // confirmed success for this messageId; never touch the radio.
        sentLedger.findSent("l:${cmd.messageId}")?.let { radioRequestId ->
            Logger.w(
                logTag,
                "handle: messageId=${cmd.messageId} already sent in a prior process — replaying " +
                    "ack, NOT resending",
            )
            replyLegacy(cmd.messageId, OutgoingSmsResult.Sent(radioRequestId))
            return
        }

        // Claim before the suspending send (in-flight dup guard).
        recentLegacy[cmd.messageId] = DedupEntry(result = null, atMillis = System.currentTimeMillis())

        // Pacing ahead of the radio hand-off (see SendPacer).
        sendPacer.awaitTurn()

        val result = try {
            outgoingSmsApi.sendSms(cmd.to, cmd.message)
        } catch (e: CancellationException) {
            // stop() cancelled the send: nothing is cached or reported, and the claim stays.
            throw e
        } catch (e: Exception) {
            Logger.w(logTag, "handle: sendSms threw: ${e.message}")
            // On the legacy path a throw becomes 1004, which is not transient. It is not retried
            // and it is cached, so redeliveries inside DEDUP_TTL_MS replay this failure.
            val failed = OutgoingSmsResult.Failed(
                errorCode = DeliveryStatusReport.CLIENT_ERROR_RADIO_REFUSED,
                errorName = "exception_${e.javaClass.simpleName}",
            )
            recentLegacy[cmd.messageId] =
                DedupEntry(result = failed, atMillis = System.currentTimeMillis())
            replyLegacy(cmd.messageId, failed)
            return
        }

        recentLegacy[cmd.messageId] =
            DedupEntry(result = result, atMillis = System.currentTimeMillis())

        // The ledger records only Sent. Failures are remembered only in memory for the TTL and are
        // lost on process death.
        if (result is OutgoingSmsResult.Sent) {
            // Persist a confirmed success under the legacy namespace before
            // reporting, so a crash between here and the reply replays on
            // restart instead of resending.
            sentLedger.recordSent("l:${cmd.messageId}", result.requestId)
        }
        replyLegacy(cmd.messageId, result)
    }

    private suspend fun replyLegacy(messageId: String, result: OutgoingSmsResult) {
        when (result) {
            is OutgoingSmsResult.Sent -> {
                // For the legacy path the registry binds radio id to messageId, while the wrapped
                // path binds it to requestId.
                registry.put(result.requestId, messageId)
                outgoingSmsBuffer.saveOutgoing(result.requestId, messageId)
                val report = DeliveryStatusReport(
                    messageId = messageId,
                    status = DeliveryStatusReport.STATUS_SENT,
                    errorCode = -1,
                    errorName = "RESULT_OK",
                )
                val reported = relayClient.sendDeliveryStatus(report)
                Logger.i(
                    logTag,
                    "handle: sent messageId=$messageId requestId=${result.requestId} reportSent=$reported"
                )
            }
            is OutgoingSmsResult.Failed -> {
                Logger.w(
                    logTag,
                    "handle: failed messageId=$messageId code=${result.errorCode} name=${result.errorName}"
                )
                // The raw code is logged first, then mapped. The log can show a code such as 2001
                // while the server receives 1004.
                val errorCode = mapRadioErrorToClientError(result.errorCode)
                sendFailed(messageId, errorCode, result.errorName)
            }
        }
    }

    private fun sweepExpired(map: ConcurrentHashMap<String, DedupEntry>) {
        val cutoff = System.currentTimeMillis() - DEDUP_TTL_MS
        // This is a removeIf on the live entry view of a ConcurrentHashMap. An entry older than
        // DEDUP_TTL_MS (600 000 ms = 10 min) is dropped. The sweep only runs when a new frame
        // arrives, so stale entries stay until the next one does.
        map.entries.removeIf { it.value.atMillis < cutoff }
    }

    /**
     * @return (errorCode, errorName) tuple if invalid, null otherwise.
     */
    private fun validate(phoneNumber: String, text: String): Pair<Int, String>? {
        if (!E164_REGEX.matches(phoneNumber)) {
            Logger.w(
                logTag,
                "validate: invalid E.164 phoneNumber=${phoneNumber.redact()} " +
                    "(${phoneNumber.length} chars)"
            )
            return DeliveryStatusReport.CLIENT_ERROR_INVALID_PHONE to "invalid_phone"
        }
        // An empty and an over-long body share code 1002 and differ only by name. The wrapped
        // report sends the code alone.
        if (text.isEmpty()) {
            return DeliveryStatusReport.CLIENT_ERROR_INVALID_MESSAGE to "empty_message"
        }
        // length counts UTF-16 code units, so a character outside the BMP uses two of the 100 000.
        if (text.length > MAX_MESSAGE_LENGTH) {
            return DeliveryStatusReport.CLIENT_ERROR_INVALID_MESSAGE to "message_too_long"
        }
        return null
    }

    private suspend fun sendFailedWrapped(requestId: String, errorCode: Int, errorName: String) {
        val reported = relayClient.sendSmsSentMessage(
            requestId = requestId,
            status = SmsSentMessage.STATUS_FAILED,
            errorCode = errorCode,
        )
        Logger.d(logTag, "sendFailedWrapped: requestId=$requestId errorCode=$errorCode sent=$reported")
    }

    private suspend fun sendFailed(messageId: String, errorCode: Int, errorName: String) {
        val report = DeliveryStatusReport(
            status = DeliveryStatusReport.STATUS_FAILED,
            messageId = messageId,
            errorCode = errorCode,
            errorName = errorName,
        )
        val reported = relayClient.sendDeliveryStatus(report)
        Logger.d(logTag, "sendFailed: messageId=$messageId errorCode=$errorCode sent=$reported")
    }

    /**
     * Errors that signal the radio/carrier can't transmit *right now* — the
     * message was likely never sent, so re-attempting is sensible and the
     * dedup slot is not cached.
     */
    private fun isTransientFailure(errorCode: Int): Boolean = when (errorCode) {
        DeliveryStatusReport.CLIENT_ERROR_PERMISSION_DENIED -> true
        DeliveryStatusReport.CLIENT_ERROR_SEND_BLOCKED_BY_SYSTEM -> true
        DeliveryStatusReport.CLIENT_ERROR_TRANSIENT_RADIO -> true
        else -> false
    }

    /**
     * Map a radio result code to the relay-defined numeric code surfaced to
     * the remote operator. Codes 1001..1008 pass through; anything else
     * collapses to 1004.
     */
    private fun mapRadioErrorToClientError(radioErrorCode: Int): Int =
        if (radioErrorCode in 1001..1008) radioErrorCode else DeliveryStatusReport.CLIENT_ERROR_RADIO_REFUSED

    companion object {
        const val DEDUP_TTL_MS = 600_000L
        /**
         * These match the literal prefixes used with findSent and recordSent.
         */
        const val LEDGER_KEY_LEGACY = "l:"
        const val LEDGER_KEY_WRAPPED = "w:"
        /**
         * This limit applies to both paths, and is checked after the empty check.
         */
        const val MAX_MESSAGE_LENGTH = 100_000
        /**
         * This means '+', a non-zero first digit, then 6 to 14 more digits, so 7 to 15 digits in
         * all. "+12345678" passes, while "+0123456789" and "12345678" fail.
         */
        private val E164_REGEX = Regex("^\\+[1-9]\\d{6,14}$")
        internal val TRANSIENT_RETRY_DELAYS_MS = longArrayOf(5_000L, 15_000L)
    }
}
