/*
 * Sends SMS text through a platform SmsManager picked per subscription. Splitting and both send
 * paths first resolve the manager via smsManagerFor, and sends pass a null service-center address
 * so the platform default applies.
 */
package app.torvador.gateway.sms.internal

import android.app.PendingIntent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

/**
 * Thin wrapper around [SmsManager].
 */
internal class AndroidSmsDispatcher : ISmsDispatcher {
    override fun smsManagerFor(subscriptionId: Int): SmsManager {
        // INVALID_SUBSCRIPTION_ID falls back to the default manager; any other id goes to the
        // platform as is.
        return if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        } else {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
    }

    override fun divideMessage(text: String, subscriptionId: Int): ArrayList<String> =
        smsManagerFor(subscriptionId).divideMessage(text)

    override fun sendSingle(
        subscriptionId: Int,
        phone: String,
        text: String,
        sentIntent: PendingIntent?,
        deliveryIntent: PendingIntent?,
    ) {
        smsManagerFor(subscriptionId).sendTextMessage(phone, null, text, sentIntent, deliveryIntent)
    }

    override fun sendMultipart(
        subscriptionId: Int,
        phone: String,
        parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?,
        deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        // Each !! throws NullPointerException on a null list before anything is sent.
        smsManagerFor(subscriptionId).sendMultipartTextMessage(phone, null, parts!!, sentIntents!!, deliveryIntents!!)
    }
}
