package app.torvador.gateway.relay.push

import android.content.Intent
import androidx.core.content.ContextCompat
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Receives the push token and the cloud's wake-up messages, which restart the relay. */
class PushWakeupService : FirebaseMessagingService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val syncer = EntryPointAccessors.fromApplication(applicationContext, PushWakeupEntryPoint::class.java).pushTokenSyncer()
        scope.launch { syncer.sync(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val store = DeviceTokenStore(applicationContext)
        // Only a paired device with the gateway on keeps a relay link.
        if (store.token().isNullOrBlank() || !store.gatewayEnabled()) return
        ContextCompat.startForegroundService(this, Intent(this, RelayForegroundService::class.java))
    }
}
