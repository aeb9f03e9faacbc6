/*
 * Stand-in for the push provider's messaging service base class (Firebase Cloud Messaging), which
 * is not served by the registries reached here: a plain Service that hands a new token and each
 * incoming message to the subclass. On a phone the provider delivers them; here tests and the
 * start command call the two methods.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push message: its data payload. */
class RemoteMessage(val data: Map<String, String>)
