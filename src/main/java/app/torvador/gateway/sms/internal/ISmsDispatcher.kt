/*
 * Declares the SMS operations, keyed by subscription id, that AndroidSmsDispatcher implements over
 * SmsManager: text is split with divideMessage, then sent with sendSingle or sendMultipart and
 * optional SENT and DELIVERED intents.
 */
package app.torvador.gateway.sms.internal

import android.app.PendingIntent
import android.telephony.SmsManager

internal interface ISmsDispatcher {
    fun smsManagerFor(subscriptionId: Int): SmsManager
    fun divideMessage(text: String, subscriptionId: Int): ArrayList<String>
    fun sendSingle(
        subscriptionId: Int,
        phone: String,
        text: String,
        sentIntent: PendingIntent?,
        deliveryIntent: PendingIntent?,
    )
    fun sendMultipart(
        subscriptionId: Int,
        phone: String,
        parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?,
        deliveryIntents: ArrayList<PendingIntent>?,
    )
}
