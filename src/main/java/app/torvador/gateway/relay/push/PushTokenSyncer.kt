package app.torvador.gateway.relay.push

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.api.TorvaDorApiClient
import javax.inject.Inject
import javax.inject.Singleton

/** Tells the cloud the device's push token, so it can wake the relay. */
@Singleton
class PushTokenSyncer @Inject constructor(
    private val deviceTokenStore: DeviceTokenStore,
) {
    @Volatile
    var lastToken: String? = null
        private set

    /** Sends [token] to the cloud while the device is paired; remembers it for a later resync. */
    suspend fun sync(token: String): Boolean {
        lastToken = token
        if (deviceTokenStore.token().isNullOrBlank()) return false
        JwtRefresher(deviceTokenStore).ensureValid()
        val result = TorvaDorApiClient(deviceTokenStore.serverUrl(), deviceTokenStore.authJwt())
            .registerPushToken(PROVIDER, token)
        Logger.i(LOG_TAG, "push token registered=${result.isSuccess}")
        return result.isSuccess
    }

    companion object {
        const val PROVIDER = "fcm"
        private const val LOG_TAG = "PushTokenSyncer"
    }
}
