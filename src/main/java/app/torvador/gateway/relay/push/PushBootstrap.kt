package app.torvador.gateway.relay.push

import android.content.Context
import app.torvador.gateway.core.Logger
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Starts push at app start: asks the provider for the token and hands it to the syncer. */
object PushBootstrap {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context, syncer: PushTokenSyncer) {
        // Without a push project the provider has no token; start-up goes on without push.
        runCatching {
            FirebaseMessaging.getInstance().fetchToken(
                onSuccess = { token -> scope.launch { syncer.sync(token) } },
                onFailure = { Logger.w(LOG_TAG, "push unavailable: ${it.message}") },
            )
        }.onFailure { Logger.w(LOG_TAG, "push init failed: ${it.message}") }
    }

    /** After pairing the cloud knows a new device: send it the token we already have. */
    fun resyncAfterPairing(syncer: PushTokenSyncer) {
        val token = syncer.lastToken ?: return
        scope.launch { syncer.sync(token) }
    }

    private const val LOG_TAG = "PushBootstrap"
}
