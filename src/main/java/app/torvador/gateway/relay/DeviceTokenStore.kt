package app.torvador.gateway.relay

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's settings: the device's tokens, the server URL and the gateway's switches, over one
 * SharedPreferences file. It holds no state of its own, so `DeviceTokenStore(context)` and the
 * instance Hilt injects always see the same values.
 */
@Singleton
class DeviceTokenStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    fun token(): String? = prefs.getString(KEY_TOKEN, null)
    fun setToken(token: String) = edit { putString(KEY_TOKEN, token) }
    fun clearToken() = edit { remove(KEY_TOKEN) }

    fun authJwt(): String? = prefs.getString(KEY_JWT, null)
    fun setAuthJwt(jwt: String, expiresAtMs: Long) = edit { putString(KEY_JWT, jwt); putLong(KEY_JWT_EXPIRES, expiresAtMs) }
    fun clearAuthJwt() = edit { remove(KEY_JWT); remove(KEY_JWT_EXPIRES) }

    /** True while an access token is stored and has not expired. */
    fun isAuthJwtValid(): Boolean =
        !authJwt().isNullOrBlank() && prefs.getLong(KEY_JWT_EXPIRES, 0L) > System.currentTimeMillis()

    fun deviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)
    fun setDeviceId(id: String) = edit { putString(KEY_DEVICE_ID, id) }
    fun clearDeviceId() = edit { remove(KEY_DEVICE_ID) }

    /** The cloud server's base URL; a blank setting falls back to the default. */
    fun serverUrl(): String = prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL
    fun setServerUrl(url: String) = edit { putString(KEY_SERVER_URL, url) }

    fun gatewayEnabled(): Boolean = prefs.getBoolean(KEY_GATEWAY_ENABLED, true)
    fun setGatewayEnabled(enabled: Boolean) = edit { putBoolean(KEY_GATEWAY_ENABLED, enabled) }

    fun forwardReceivedCached(): Boolean = prefs.getBoolean(KEY_FORWARD_RECEIVED, true)
    fun setForwardReceivedCached(enabled: Boolean) = edit { putBoolean(KEY_FORWARD_RECEIVED, enabled) }

    fun notificationForwardingEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATION_FORWARDING, false)
    fun setNotificationForwardingEnabled(enabled: Boolean) = edit { putBoolean(KEY_NOTIFICATION_FORWARDING, enabled) }

    /** Packages whose notifications are forwarded. */
    fun notificationPackages(): Set<String> = prefs.getStringSet(KEY_NOTIFICATION_PACKAGES, null) ?: emptySet()

    fun stickyNotification(): Boolean = prefs.getBoolean(KEY_STICKY_NOTIFICATION, true)
    fun setStickyNotification(enabled: Boolean) = edit { putBoolean(KEY_STICKY_NOTIFICATION, enabled) }

    fun sendDelaySeconds(): Int = prefs.getInt(KEY_SEND_DELAY, 0)
    fun setSendDelaySeconds(seconds: Int) = edit { putInt(KEY_SEND_DELAY, seconds) }

    fun syncedSimsSignature(): String? = prefs.getString(KEY_SIMS_SIGNATURE, null)
    fun setSyncedSimsSignature(signature: String) = edit { putString(KEY_SIMS_SIGNATURE, signature) }

    fun forwarderConfigSnapshot(): String? = prefs.getString(KEY_FORWARDER_SNAPSHOT, null)
    fun setForwarderConfigSnapshot(json: String) = edit { putString(KEY_FORWARDER_SNAPSHOT, json) }

    fun lastSelfCheckAt(): Long = prefs.getLong(KEY_LAST_SELF_CHECK, 0L)
    fun setLastSelfCheckAt(ms: Long) = edit { putLong(KEY_LAST_SELF_CHECK, ms) }

    fun lastMessageAt(): Long = prefs.getLong(KEY_LAST_MESSAGE, 0L)
    fun setLastMessageAt(ms: Long) = edit { putLong(KEY_LAST_MESSAGE, ms) }

    fun lastPowerWarningAt(): Long = prefs.getLong(KEY_LAST_POWER_WARNING, 0L)
    fun setLastPowerWarningAt(ms: Long) = edit { putLong(KEY_LAST_POWER_WARNING, ms) }

    /** Whether the phone forwards received SMS through the forwarders itself. */
    fun clientSideForwardingEnabled(): Boolean = prefs.getBoolean(KEY_CLIENT_FORWARDING, true)

    /** Whether outgoing SMS alternate between the active SIMs. */
    fun veerModeEnabled(): Boolean = prefs.getBoolean(KEY_VEER_MODE, false)

    companion object {
        const val DEFAULT_SERVER_URL = "https://api.relay-host.example/"
        private const val PREFS_NAME = "torvador_device"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_JWT = "auth_jwt"
        private const val KEY_JWT_EXPIRES = "auth_jwt_expires_at"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_GATEWAY_ENABLED = "gateway_enabled"
        private const val KEY_FORWARD_RECEIVED = "forward_received"
        private const val KEY_NOTIFICATION_FORWARDING = "notification_forwarding"
        private const val KEY_NOTIFICATION_PACKAGES = "notification_packages"
        private const val KEY_STICKY_NOTIFICATION = "sticky_notification"
        private const val KEY_SEND_DELAY = "send_delay_seconds"
        private const val KEY_SIMS_SIGNATURE = "synced_sims_signature"
        private const val KEY_FORWARDER_SNAPSHOT = "forwarder_config_snapshot"
        private const val KEY_LAST_SELF_CHECK = "last_self_check_at"
        private const val KEY_LAST_MESSAGE = "last_message_at"
        private const val KEY_LAST_POWER_WARNING = "last_power_warning_at"
        private const val KEY_CLIENT_FORWARDING = "client_side_forwarding"
        private const val KEY_VEER_MODE = "veer_mode"
    }
}
