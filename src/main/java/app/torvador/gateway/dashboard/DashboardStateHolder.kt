package app.torvador.gateway.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.relay.api.ApiErrorText
import app.torvador.gateway.relay.api.DeviceSummaryDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.relay.notifications.BankCatalog
import app.torvador.gateway.sms.MultiSimSelector
import kotlinx.coroutines.launch

/**
 * In-memory state holder for the dashboard. Reads from `DeviceTokenStore`
 * and `MultiSimSelector`, and exposes the current [DashboardUiState] as
 * Compose state.
 */
class DashboardStateHolder(private val context: Context) {

    private val logTag = "DashboardStateHolder"

    private val stateStore = mutableStateOf(DashboardUiState())
    val state: DashboardUiState get() = stateStore.value

    private fun setState(next: DashboardUiState) { stateStore.value = next }

    private val tokenStore = DeviceTokenStore(context)
    private val simSelector = MultiSimSelector(context)
    private val jwtRefresher = JwtRefresher(tokenStore)

    /**
     * Paints the cached state immediately, then refreshes it from the
     * server's device list, account and subscription.
     */
    suspend fun load() {
        // Blank until a device is registered or adopted from the server list below.
        var deviceId = tokenStore.deviceId() ?: ""
        val activeSims = simSelector.listActiveSims()
        val gatewayEnabled = tokenStore.gatewayEnabled()

        // Paint the cached state synchronously so the dashboard
        // doesn't flash empty while the API round-trip happens.
        setState(
            state.copy(
                deviceName = state.deviceName,
                deviceId = deviceId,
                online = state.online,
                gatewayEnabled = gatewayEnabled,
                receiveSms = tokenStore.forwardReceivedCached(),
                sims = activeSims,
                simRows = state.simRows,
                userGreetingName = state.userGreetingName,
                plan = state.plan,
                notificationForwarding = state.notificationForwarding,
                notificationAccessGranted = state.notificationAccessGranted,
                notificationAppsCount = state.notificationAppsCount,
                hasInactiveDevice = state.hasInactiveDevice,
                refreshing = false,
                loading = true,
                errorMessage = null,
            )
        )

        // Make sure the access token is still valid before calling the API.
        jwtRefresher.ensureValid()
        // Built after ensureValid so the freshly refreshed JWT is read from the store.
        val client = TorvaDorApiClient(tokenStore.serverUrl(), tokenStore.authJwt())

        var deviceName: String = ""
        var forwardReceived: Boolean = tokenStore.forwardReceivedCached()
        var isOnline = false

        val devicesResult = client.getDevices()
        val devicesList: List<DeviceSummaryDto>? = devicesResult.getOrNull()?.devices
        // Only a device-list failure is surfaced as the dashboard error; the other calls fail
        // silently.
        val error = if (devicesList == null) {
            Logger.w(logTag, "load: GET /v1/devices failed: ${devicesResult.exceptionOrNull()?.message}")
            ApiErrorText.humanReadable(context, devicesResult.exceptionOrNull())
        } else {
            null
        }

        // Prefer the row whose id matches the stored deviceId; only when none is stored, fall back
        // to the first device in the list. With a null list (request failed) or a stored id the
        // list lacks, mine is null and every value below keeps its default.
        val mine = devicesList?.firstOrNull { it.id == deviceId }
            ?: devicesList?.firstOrNull()?.takeIf { deviceId.isBlank() }
        if (mine != null) {
            // Adopt the fallback device's id only when nothing was stored, so a known id is never
            // overwritten by another device's id.
            if (deviceId.isBlank()) {
                tokenStore.setDeviceId(mine.id)
                deviceId = mine.id
            }
            deviceName = mine.name
            isOnline = mine.online
            forwardReceived = mine.forwardReceived
            tokenStore.setForwardReceivedCached(mine.forwardReceived)
            // Keep the server's `activeSimCount` in sync with the SIMs seen
            // locally. Best-effort: a failure here is only logged and
            // doesn't block the dashboard.
            val sysCount = activeSims.size
            // A zero count from the local SIM list is never pushed, so a momentary empty read
            // can't set the server to zero SIMs.
            if (sysCount >= 1 && sysCount != mine.activeSimCount) {
                val r = client.setActiveSimCount(mine.id, sysCount)
                if (r.isFailure) {
                    Logger.w(logTag, "load: setActiveSimCount($sysCount) failed: ${r.exceptionOrNull()?.message}")
                }
            }
        }

        var greetingName = ""
        client.getMe().getOrNull()?.let { me ->
            greetingName = me.email.substringBefore('@')
        }
        // Stays "free" when the subscription call fails; likewise the display name stays empty
        // when getMe fails. Neither failure sets error.
        var plan = "free"
        client.getSubscription().getOrNull()?.let { sub ->
            plan = sub.plan
        }

        // The primary device maps to slot 0; its child rows map to their own SIM slot.
        val rowsBySlot = HashMap<Int, DeviceSummaryDto>()
        (devicesList ?: emptyList())
            .filter { it.id == deviceId || it.parentDeviceId == deviceId }
            .forEach { device ->
                val slot = if (device.id == deviceId) 0 else (device.simSlot ?: -1)
                // A child with no simSlot maps to -1, which matches no real slot index; if two
                // devices share a slot, the later one in the list wins.
                rowsBySlot[slot] = device
            }
        // One row per locally active SIM. A slot with no matching server device gets a null id and
        // defaults of enabled, active and the primary device's forwardReceived value.
        val simRows = activeSims.map { info ->
            val device = rowsBySlot[info.slotIndex]
            SimRow(
                info.slotIndex,
                info.carrierName.ifBlank { info.displayName },
                device?.id,
                device?.gatewayEnabled ?: true,
                device?.forwardReceived ?: forwardReceived,
                device?.active ?: true,
            )
        }

        // The final state is built from the current state at this point, so fields not listed here
        // keep whatever they held when load() started.
        setState(
            state.copy(
                deviceName = deviceName,
                deviceId = deviceId,
                online = isOnline,
                gatewayEnabled = gatewayEnabled,
                receiveSms = forwardReceived,
                sims = activeSims,
                simRows = simRows,
                userGreetingName = greetingName,
                plan = plan,
                notificationForwarding = tokenStore.notificationForwardingEnabled(),
                notificationAccessGranted = isNotificationAccessGranted(),
                notificationAppsCount = visibleNotificationAppsCount(),
                hasInactiveDevice = devicesList?.any { !it.active } ?: false,
                refreshing = false,
                loading = false,
                errorMessage = error,
            )
        )
    }

    private fun visibleNotificationAppsCount(): Int {
        val packages = tokenStore.notificationPackages()
        // Packages no longer installed (getApplicationInfo throws) count as not installed rather
        // than crashing the count.
        return BankCatalog.visibleSelectionCount(packages) { pkg ->
            runCatching { context.packageManager.getApplicationInfo(pkg, 0); true }.getOrDefault(false)
        }
    }

    private fun isNotificationAccessGranted(): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * Persist the local "notification forwarding" toggle. It is stored
     * separately from `gatewayEnabled` / `receiveSms`.
     */
    fun onNotificationForwardingChange(enabled: Boolean) {
        tokenStore.setNotificationForwardingEnabled(enabled)
        setState(state.copy(notificationForwarding = enabled))
    }

    fun refreshNotificationAccess() {
        setState(
            state.copy(
                notificationAccessGranted = isNotificationAccessGranted(),
                notificationAppsCount = visibleNotificationAppsCount(),
            )
        )
    }

    fun onGatewayEnabledChange(enabled: Boolean) {
        tokenStore.setGatewayEnabled(enabled)
        setState(state.copy(gatewayEnabled = enabled))

        // Start or stop the foreground service right away so the relay
        // link follows the toggle without an app restart.
        val intent = Intent(context, RelayForegroundService::class.java)
        // startForegroundService is used for enabling because newer Android versions reject a
        // plain startService from the background; the service must then call startForeground
        // promptly.
        if (enabled) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }

    /**
     * Toggle "Forward received SMS" for this device. Returns whether the
     * change was saved; the local state is rolled back on failure.
     */
    suspend fun setReceiveSms(enabled: Boolean): Boolean {
        // The toggle is applied before the network call so the switch moves at once; previous is
        // captured first so it can be restored.
        val previous = state.receiveSms
        setState(state.copy(receiveSms = enabled))
        // With no deviceId there is nothing to PATCH, so the toggle is reverted straight away and
        // false is returned.
        if (state.deviceId.isBlank()) {
            Logger.w(logTag, "setReceiveSms: no deviceId — cannot persist")
            setState(state.copy(receiveSms = previous))
            return false
        }
        jwtRefresher.ensureValid()
        val client = TorvaDorApiClient(tokenStore.serverUrl(), tokenStore.authJwt())
        val r = client.setForwardReceived(state.deviceId, enabled)
        if (r.isFailure) {
            Logger.w(logTag, "setReceiveSms: PATCH failed: ${r.exceptionOrNull()?.message}")
            setState(state.copy(receiveSms = previous))
            return false
        }
        // The cache is written only after the server accepts the change, so it never holds a value
        // the server rejected.
        tokenStore.setForwardReceivedCached(enabled)
        return true
    }

    /**
     * Toggle the gateway flag for the SIM row at [rowDeviceId].
     * Optimistically updates the local row and rolls back if the
     * server call fails.
     */
    suspend fun setSimGateway(rowDeviceId: String, enabled: Boolean): Boolean {
        // This snapshot is what rollback restores. Any change made to simRows while the call is in
        // flight is dropped on failure.
        val list = state.simRows
        setState(
            state.copy(
                simRows = list.map {
                    // A row with a null deviceId never matches, so rows without a server device
                    // are left unchanged.
                    if (it.deviceId == rowDeviceId) it.copy(gatewayEnabled = enabled) else it
                },
            )
        )
        jwtRefresher.ensureValid()
        val client = TorvaDorApiClient(tokenStore.serverUrl(), tokenStore.authJwt())
        val r = client.setGatewayEnabled(rowDeviceId, enabled)
        if (r.isFailure) {
            Logger.w(logTag, "setSimGateway failed: ${r.exceptionOrNull()?.message}")
            setState(state.copy(simRows = list))
            return false
        }
        return true
    }

    /**
     * Toggle "Forward received SMS" for the row at [rowDeviceId], with the
     * same optimistic update and rollback as [setSimGateway].
     */
    suspend fun setSimForwarding(rowDeviceId: String, enabled: Boolean): Boolean {
        val list = state.simRows
        setState(
            state.copy(
                simRows = list.map {
                    if (it.deviceId == rowDeviceId) it.copy(forwardReceived = enabled) else it
                },
            )
        )
        jwtRefresher.ensureValid()
        val client = TorvaDorApiClient(tokenStore.serverUrl(), tokenStore.authJwt())
        val r = client.setForwardReceived(rowDeviceId, enabled)
        if (r.isFailure) {
            Logger.w(logTag, "setSimForwarding failed: ${r.exceptionOrNull()?.message}")
            setState(state.copy(simRows = list))
            return false
        }
        // Only the primary row's value is cached locally.
        if (rowDeviceId == state.deviceId) {
            tokenStore.setForwardReceivedCached(enabled)
        }
        return true
    }

    fun openWebDashboard() = openUrl("https://app.smsrelay.example/web/dashboard")
    fun openDocs() = openUrl("https://smsrelay.example/docs")

    private fun openUrl(url: String) {
        // A missing browser (ActivityNotFoundException) is swallowed, so the tap simply does
        // nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
fun rememberDashboardStateHolder(context: Context): DashboardStateHolder {
    // Keyed on context, so a new context makes a new holder; the holder keeps only the application
    // context, which outlives the activity.
    val holder = remember(context) { DashboardStateHolder(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Reloads on every resume, including the first, so data changed while the app was in the
    // background shows on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { holder.load() }
    }

    return holder
}
