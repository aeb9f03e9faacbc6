/*
 * Stand-in for the push provider's client (Firebase Cloud Messaging), which is not served by the
 * registries reached here. Only the calls the app makes; no push server stands behind it: the
 * token is made on the device (random, one per run), and messages are handed to the app's
 * messaging service by the start command's host (`push`) or by tests.
 */
package com.google.firebase.messaging

import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private val token: String by lazy {
        ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    }

    /** Asks for the device's push token; the stand-in always has one, so [onFailure] is never called. */
    fun fetchToken(onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) {
        onSuccess(token)
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
