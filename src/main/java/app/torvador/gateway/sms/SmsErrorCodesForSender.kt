package app.torvador.gateway.sms

import app.torvador.gateway.sms.internal.SmsErrorCodes

/** Public access to internal SMS error code names. */
object SmsErrorCodesForSender {
    /**
     * Delegates unchanged, giving callers outside the internal package the same names the failure
     * events carry.
     */
    fun nameOf(code: Int): String = SmsErrorCodes.nameOf(code)
}
