package app.torvador.gateway.di

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.OutgoingSmsApi
import app.torvador.gateway.relay.OutgoingSmsResult
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SmsSendError
import app.torvador.gateway.sms.SmsSender
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Adapts [SmsSender] to [OutgoingSmsApi]: maps the requested SIM slot to a
 * subscription id, maps typed send errors to failure codes (1001..1008) and
 * names, and round-robins across SIMs in veer mode when no slot is given.
 *
 * EmptyText and TextTooLong share a single failure code.
 */
@Singleton
class SmsSenderOutgoingSmsApiAdapter @Inject constructor(
    private val smsSender: SmsSender,
    private val multiSimSelector: MultiSimSelector,
    private val deviceTokenStore: DeviceTokenStore,
) : OutgoingSmsApi {

    private val logTag = "OutgoingSmsAdapter"

    override suspend fun sendSms(
        phone: String,
        message: String,
        simSlot: Int?,
        sendTimeoutMs: Long,
    ): OutgoingSmsResult {
        val subId = resolveSubscriptionId(simSlot)
        // The subscription id is resolved before sending, so each call advances the veer cursor at
        // most once.
        return when (val result = smsSender.sendSms(phone, message, subId, sendTimeoutMs)) {
            is CoreResult.Success -> OutgoingSmsResult.Sent(result.value.requestId)
            is CoreResult.Failure -> OutgoingSmsResult.Failed(
                errorCode = extractErrorCode(result.error),
                errorName = errorNameFor(result.error),
                requestId = requestIdOf(result.error),
            )
        }
    }

    /**
     * Slot resolution. A server-mapped slot wins when that SIM is present;
     * otherwise the system default SIM is used (`subscriptionId = -1`).
     *
     * When the server hasn't given a slot, veer mode cycles through the
     * active slots round-robin. AtomicInteger keeps the cursor thread-safe.
     * Single-SIM phones use the default (subscriptionId = -1).
     */
    private fun resolveSubscriptionId(serverSlot: Int?): Int {
        if (serverSlot != null) {
            val mapped = multiSimSelector.subscriptionIdForSlot(serverSlot)
            // -1 means no active SIM for that slot; the request still goes out on the default SIM
            // rather than failing.
            if (mapped != -1) {
                Logger.d(logTag, "routing: server slot=$serverSlot -> sub=$mapped")
                return mapped
            }
            Logger.w(logTag, "routing: server slot=$serverSlot has no active SIM — using default")
            return -1
        }
        if (deviceTokenStore.veerModeEnabled()) {
            val slots = multiSimSelector.activeSlots()
            // With one or no active slot there is nothing to alternate, so the default SIM is
            // used.
            if (slots.size > 1) {
                // The cursor is shared by all callers and only ever grows; with two active slots
                // successive sends get indices 0, 1, 0, 1.
                val next = veerCursor.getAndIncrement() % slots.size
                // The remainder is negative once the cursor wraps past Int.MAX_VALUE, so it is
                // shifted back into range; e.g. -3 % 2 = -1 becomes 1.
                val slot = slots[if (next < 0) next + slots.size else next]
                val subId = multiSimSelector.subscriptionIdForSlot(slot)
                Logger.d(logTag, "веер: slot=$slot -> sub=$subId")
                return subId
            }
        }
        return -1
    }

    private val veerCursor = AtomicInteger(0)

    /**
     * Matching is by simple class name, so renaming an error class silently moves it to the 1004
     * fallback.
     */
    private fun extractErrorCode(error: Throwable): Int = when (error::class.java.simpleName) {
        "InvalidPhone" -> 1001
        "EmptyText", "TextTooLong" -> 1002
        "SendTimeout" -> 1003
        // Radio refusals with a transient raw code (see TRANSIENT_RADIO_CODES)
        // map to 1007; any other radio refusal stays 1004.
        "RadioRefused" -> if (rawRadioCode(error) in TRANSIENT_RADIO_CODES) 1007 else 1004
        "SendBlockedBySystem" -> 1008
        "PermissionDenied" -> 1005
        else -> 1004
    }

    /**
     * Only timeouts and radio refusals carry a request id; other failures report none.
     */
    private fun requestIdOf(error: Throwable): String? = when (error) {
        is SmsSendError.SendTimeout -> error.requestId
        is SmsSendError.RadioRefused -> error.requestId
        else -> null
    }

    /**
     * The raw radio result code behind an error, parsed from a message of the
     * form "… (code)". Returns null when the message has no such code.
     */
    private fun rawRadioCode(error: Throwable): Int? {
        val message = error.message ?: return null
        // Takes the first parenthesised digit run, so "refused (4)" yields 4; digits too large for
        // Int give null.
        return Regex("""\((\d+)\)""").find(message)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * A radio refusal with code 4 is named "radio_refused_4"; without a parsed code, plain
     * "radio_refused". Unlisted errors, including SendBlockedBySystem, get "error_" plus the
     * lowercased class name.
     */
    private fun errorNameFor(error: Throwable): String = when (error::class.java.simpleName) {
        "SendTimeout" -> "send_timeout"
        "RadioRefused" -> "radio_refused" + (rawRadioCode(error)?.let { "_$it" } ?: "")
        "InvalidPhone" -> "invalid_phone"
        "EmptyText" -> "empty_message"
        "TextTooLong" -> "message_too_long"
        "PermissionDenied" -> "permission_denied"
        else -> "error_" + error::class.java.simpleName.lowercase()
    }

    private companion object {
        val TRANSIENT_RADIO_CODES: Set<Int> = setOf(2, 4)
    }
}
