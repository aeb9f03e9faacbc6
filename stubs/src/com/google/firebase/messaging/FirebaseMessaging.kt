/*
 * Stand-in for the push provider's client (Firebase Cloud Messaging), which is not served by the
 * registries reached here. Only the calls the app makes; this host has no push project, so asking
 * for a token fails, as the real client does when no project is configured.
 */
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /** Asks for the device's push token; [onFailure] gets why there is none. */
    fun fetchToken(onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) {
        onFailure(IllegalStateException("no push project is configured on this host"))
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
