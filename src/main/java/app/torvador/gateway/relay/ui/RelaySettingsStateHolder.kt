/*
 * Holds the relay settings screen's state as Compose snapshot state, mirrored from
 * DeviceTokenStore and from the relay server API. load() first reads the local settings. If a
 * server URL is set, it makes sure the auth JWT is usable, refreshes this device's name and
 * receive flag from the device list, and then fetches the forwarders. The forwarder, link and
 * receive-flag methods each build a new store, call ensureValid and create a fresh
 * TorvaDorApiClient; their failures go to forwardersError or roll the toggle back. The
 * rememberRelaySettingsStateHolder composable keeps one holder per Context and reruns load() on
 * every resume.
 */
package app.torvador.gateway.relay.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefreshResult
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.R
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.relay.api.ApiErrorText
import app.torvador.gateway.relay.api.ForwarderDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import kotlinx.coroutines.launch

/**
 * Fields have private setters, so the UI reads them and changes them only through the methods
 * below; no DeviceTokenStore is kept, and each method creates its own.
 */
class RelaySettingsStateHolder(
    private val context: Context
) {
    companion object {
        const val KEY_SERVER_URL = "server_url"
    }

    private val logTag = "RelaySettingsStateHolder"

    /**
     * The edited text, written to the store only by save(); the forwarder, link and receive-flag
     * calls use this in-memory value, so they target an unsaved edit too.
     */
    var serverUrl by mutableStateOf("")
        private set

    var token by mutableStateOf("")
        private set

    /**
     * Blank means unknown; load() can fill it from the server's device list.
     */
    var deviceId by mutableStateOf("")
        private set

    var deviceName by mutableStateOf("")
        private set

    var gatewayEnabled by mutableStateOf(true)
        private set

    var receiveSms by mutableStateOf(true)
        private set

    var stickyNotification by mutableStateOf(true)
        private set

    /**
     * Stays 5 until load() replaces it with the stored value.
     */
    var sendDelaySeconds by mutableStateOf(5)
        private set

    var appVersion by mutableStateOf("")
        private set

    var saving by mutableStateOf(false)
        private set

    /**
     * Set to true by a successful save() and never reset in this class.
     */
    var savedTick by mutableStateOf(false)
        private set

    /**
     * Set only by save(); server errors go to forwardersError instead.
     */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    var forwarders by mutableStateOf<List<ForwarderDto>>(emptyList())
        private set

    var forwardersLoading by mutableStateOf(false)
        private set

    var forwardersError by mutableStateOf<String?>(null)
        private set

    fun onServerUrlChange(newValue: String) {
        serverUrl = newValue
    }

    fun onTokenChange(newValue: String) {
        token = newValue
    }

    /** Uploads diagnostics; returns whether the server accepted them. */
    suspend fun sendDiagnostics(body: String): Boolean {
        // Unlike the other server calls, this reads the URL and device id from the store rather
        // than from the edited fields, and it does not check for a blank URL.
        val store = DeviceTokenStore(context)
        JwtRefresher(store).ensureValid()
        val api = TorvaDorApiClient(store.serverUrl(), store.authJwt())
        val result = api.postDiagnostics(
            deviceId = store.deviceId(),
            appVersion = appVersion,
            body = body,
        )
        if (result.isFailure) {
            Logger.w(logTag, "sendDiagnostics failed: ${result.exceptionOrNull()?.message}")
        }
        // True only when postDiagnostics succeeded; a failure is only logged.
        return result.isSuccess
    }

    suspend fun load() {
        val store = DeviceTokenStore(context)
        serverUrl = store.serverUrl()
        token = store.token() ?: ""
        deviceId = store.deviceId() ?: ""
        gatewayEnabled = store.gatewayEnabled()
        stickyNotification = store.stickyNotification()
        sendDelaySeconds = store.sendDelaySeconds()
        // Formats as e.g. "1.4 (Build 42)"; any exception while reading package info yields an
        // empty string.
        appVersion = runCatching {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            "${info.versionName} (Build ${info.longVersionCode})"
        }.getOrDefault("")

        // With no server URL, load() stops after the local values, and the device fields and
        // forwarders keep whatever they held.
        if (serverUrl.isBlank()) return
        // UNLINKED clears the list and shows the unlinked message; UNREACHABLE keeps the last list
        // but shows the network message; any other result goes on to the API calls.
        when (JwtRefresher(store).ensure()) {
            JwtRefreshResult.UNLINKED -> {
                forwarders = emptyList()
                forwardersError = context.getString(R.string.relay_error_unlinked)
                return
            }
            JwtRefreshResult.UNREACHABLE -> {
                forwardersError = context.getString(R.string.relay_error_network)
                return
            }
            else -> Unit
        }

        val api = TorvaDorApiClient(serverUrl, store.authJwt())
        // Refresh the server-side receive-sms flag for this device so
        // the toggle reflects the latest state.
        val devicesResult = api.getDevices()
        // Null when the request failed; then self is null and the device fields keep their
        // previous values, but forwarders are still loaded below.
        val devices = devicesResult.getOrNull()?.devices
        if (devices == null) {
            Logger.w(logTag, "load: GET /v1/devices failed: ${devicesResult.exceptionOrNull()?.message}")
        }
        // Matches by the current id, else falls back to the first listed device. For example, with
        // a blank deviceId nothing matches, so the first device is taken and its id is saved
        // below.
        val self = devices?.firstOrNull { it.id == deviceId }
            ?: devices?.firstOrNull()
        if (self != null) {
            // The id is only adopted when none is known; a known id is never overwritten here.
            if (deviceId.isBlank()) {
                store.setDeviceId(self.id)
                deviceId = self.id
            }
            deviceName = self.name
            receiveSms = self.forwardReceived
            // Caches the server flag in the store alongside the UI state.
            store.setForwardReceivedCached(self.forwardReceived)
        }
        loadForwarders(api)
    }

    private suspend fun loadForwarders(api: TorvaDorApiClient) {
        // The error is cleared before the request, so a stale message disappears while loading.
        forwardersLoading = true
        forwardersError = null
        val result = api.getForwarders()
        // On failure the previous list stays shown beside the new error.
        result.getOrNull()?.let { forwarders = it.items }
        if (result.isFailure) {
            forwardersError = ApiErrorText.humanReadable(context, result.exceptionOrNull())
            Logger.w(logTag, "loadForwarders failed: ${result.exceptionOrNull()?.message}")
        }
        forwardersLoading = false
    }

    suspend fun addForwarder(
        type: String,
        destination: String,
        filter: String?,
        filterMode: String = "allow",
        senderFilter: String? = null,
        // Blank optional values are sent as null.
        botToken: String? = null,
        role: String = "primary",
    ): Boolean {
        // Returns false without setting any error when no server is configured.
        if (serverUrl.isBlank()) return false
        val store = DeviceTokenStore(context)
        JwtRefresher(store).ensureValid()
        val api = TorvaDorApiClient(serverUrl, store.authJwt())
        forwardersError = null
        val result = api.createForwarder(
            type = type,
            destination = destination,
            filter = filter?.takeIf { it.isNotBlank() },
            filterMode = filterMode,
            senderFilter = senderFilter?.takeIf { it.isNotBlank() },
            botToken = botToken?.takeIf { it.isNotBlank() },
            role = role,
        )
        if (result.isFailure) {
            forwardersError = ApiErrorText.humanReadable(context, result.exceptionOrNull())
            Logger.w(logTag, "addForwarder failed: ${result.exceptionOrNull()?.message}")
            return false
        }
        // Reload the list so it includes the newly created forwarder.
        loadForwarders(api)
        // True only after creation succeeded; the reload's own failure shows in forwardersError
        // but does not change this result.
        return true
    }

    /**
     * Fetches the messenger link for [channel]. Null when no server is
     * configured or on failure; failures are shown in [forwardersError].
     */
    suspend fun messengerLink(channel: String): String? {
        if (serverUrl.isBlank()) return null
        val store = DeviceTokenStore(context)
        JwtRefresher(store).ensureValid()
        val api = TorvaDorApiClient(serverUrl, store.authJwt())
        val result = api.messengerLink(channel)
        // Any failure sets the error and returns null; on success the returned value is passed
        // through unchanged.
        result.exceptionOrNull()?.let { e ->
            forwardersError = ApiErrorText.humanReadable(context, e)
            Logger.w(logTag, "messengerLink($channel) failed: ${e.message}")
            return null
        }
        return result.getOrNull()
    }

    suspend fun removeForwarder(id: String): Boolean {
        if (serverUrl.isBlank()) return false
        val store = DeviceTokenStore(context)
        JwtRefresher(store).ensureValid()
        val api = TorvaDorApiClient(serverUrl, store.authJwt())
        forwardersError = null
        val result = api.deleteForwarder(id)
        if (result.isFailure) {
            forwardersError = ApiErrorText.humanReadable(context, result.exceptionOrNull())
            Logger.w(logTag, "removeForwarder failed: ${result.exceptionOrNull()?.message}")
            return false
        }
        // Removes the entry locally instead of reloading, e.g. deleting "b" from [a, b, c] leaves
        // [a, c].
        forwarders = forwarders.filterNot { it.id == id }
        return true
    }

    /**
     * Persist the "Gateway Enabled" toggle and start/stop the foreground
     * service in response.
     */
    fun onGatewayEnabledChange(enabled: Boolean) {
        gatewayEnabled = enabled
        DeviceTokenStore(context).setGatewayEnabled(enabled)
        val intent = Intent(context, RelayForegroundService::class.java)
        if (enabled) {
            // ContextCompat picks startForegroundService or startService depending on the platform
            // level.
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }

    suspend fun setReceiveSms(enabled: Boolean): Boolean {
        // Optimistic update: the toggle flips at once and every failure path below restores prev.
        val prev = receiveSms
        receiveSms = enabled
        // Without a deviceId we can't persist server-side. Without
        // a server URL there's nowhere to go. Either applies, roll
        // the local toggle back so the UI doesn't lie.
        if (serverUrl.isBlank() || deviceId.isBlank()) {
            Logger.w(logTag, "setReceiveSms: no serverUrl/deviceId — cannot persist")
            receiveSms = prev
            return false
        }
        val store = DeviceTokenStore(context)
        JwtRefresher(store).ensureValid()
        val api = TorvaDorApiClient(serverUrl, store.authJwt())
        val result = api.setForwardReceived(deviceId, enabled)
        if (result.isFailure) {
            Logger.w(logTag, "setReceiveSms: PATCH failed: ${result.exceptionOrNull()?.message}")
            receiveSms = prev
            return false
        }
        // The cached flag changes only after the server accepted the PATCH.
        store.setForwardReceivedCached(enabled)
        return true
    }

    /** Persist the sticky notification toggle. */
    fun onStickyNotificationChange(enabled: Boolean) {
        stickyNotification = enabled
        DeviceTokenStore(context).setStickyNotification(enabled)
    }

    /** Delay before sending each queued message (seconds), clamped to
     *  0..300 and persisted. */
    fun onSendDelayChange(seconds: Int) {
        // For example, 450 becomes 300 and -3 becomes 0; the clamped value, not the input, is
        // stored.
        sendDelaySeconds = seconds.coerceIn(0, 300)
        DeviceTokenStore(context).setSendDelaySeconds(sendDelaySeconds)
    }

    /**
     * Stop the foreground service and drop every credential (token, auth
     * JWT, device id) and the server URL. The server-side device is not
     * deregistered here.
     */
    fun disconnect() {
        // Only the store is cleared; the holder's serverUrl, token and deviceId fields keep their
        // values until the next load().
        context.stopService(Intent(context, RelayForegroundService::class.java))
        val store = DeviceTokenStore(context)
        store.clearToken()
        store.clearAuthJwt()
        store.clearDeviceId()
        store.setServerUrl("")
    }

    /**
     * Writes only the URL and token, because the toggles are already written when they change;
     * this runs synchronously on the caller's thread.
     */
    fun save() {
        saving = true
        errorMessage = null
        try {
            val store = DeviceTokenStore(context)
            store.setServerUrl(serverUrl)
            // A blank token removes the stored one instead of saving an empty string.
            if (token.isNotBlank()) store.setToken(token) else store.clearToken()
            savedTick = true
        } catch (e: Throwable) {
            // Falls back from the message to the exception class name, then to a fixed text.
            errorMessage = e.message ?: e::class.simpleName ?: "save failed"
        } finally {
            saving = false
        }
    }
}

/**
 * Composable-обёртка над [RelaySettingsStateHolder]: запоминает холдер для данного Context и
 * при каждом ON_RESUME запускает load(), чтобы состояние обновлялось при возврате на экран.
 */
@Composable
fun rememberRelaySettingsStateHolder(
  context: Context,
): RelaySettingsStateHolder {
  // Keyed on context, so a new holder with default values is created only when the Context
  // changes; otherwise it survives recomposition.
  val holder = remember(context) { RelaySettingsStateHolder(context) }
  val scope = rememberCoroutineScope()

  // Each resume launches a new load() in the composition's scope, which is cancelled when the
  // composable leaves composition; loads are not serialized, so two resumes in quick succession
  // can overlap.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { holder.load() } }

  return holder
}
