/*
 * Maps an SMS SENT result code to a readable name used in failure events; RESULT_OK gives OK, and
 * any unlisted code becomes UNKNOWN_ followed by the number.
 */
package app.torvador.gateway.sms.internal

import android.app.Activity
import android.telephony.SmsManager

/** A symbolic name for common SMS_SENT result codes. */
internal object SmsErrorCodes {
    fun nameOf(code: Int): String = when (code) {
        Activity.RESULT_OK -> "OK"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "GENERIC_FAILURE"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "RADIO_OFF"
        SmsManager.RESULT_ERROR_NULL_PDU -> "NULL_PDU"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "NO_SERVICE"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "LIMIT_EXCEEDED"
        else -> "UNKNOWN_$code"
    }
}
