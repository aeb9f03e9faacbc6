package app.torvador.gateway.sms

/** What a send came to: the request's id, recipient, part count, SIM and the time the radio took it. */
data class SmsSendResult(
    val requestId: String,
    val to: String,
    val parts: Int,
    val subscriptionId: Int,
    val sentAt: Long,
)

/** Why a send failed; carried in `CoreResult.Failure`. */
sealed class SmsSendError(message: String) : Throwable(message) {
    /** The symbolic name of the failure. */
    open val errorName: String get() = this::class.simpleName ?: "SmsSendError"
    /** The send's request id, once one was issued. */
    open val requestId: String? get() = null

    class InvalidPhone(val phone: String) : SmsSendError("invalid phone number")
    class EmptyText : SmsSendError("empty text")
    class TextTooLong(val actual: Int, val max: Int) : SmsSendError("text too long ($actual > $max)")
    class SendBlockedBySystem : SmsSendError("sending SMS is blocked by the system")
    class PermissionDenied(val permission: String) : SmsSendError("permission denied: $permission")
    class RadioRefused(val errorCode: Int, override val errorName: String, override val requestId: String) :
        SmsSendError("radio refused: $errorName ($errorCode)")
    class SendTimeout(val timeoutMs: Long, override val requestId: String) :
        SmsSendError("no SENT callback within $timeoutMs ms")
}
