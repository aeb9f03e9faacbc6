package app.torvador.gateway.health

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.GatewayHealth
import app.torvador.gateway.relay.GatewayHealthEntryPoint
import app.torvador.gateway.relay.PermissionState
import app.torvador.gateway.relay.edition.InboundSms
import app.torvador.gateway.sms.MultiSimSelector

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.flow.StateFlow

/**
 * Lightweight state holder aggregating the gateway health inputs: permission
 * grants, inbound capability, the active SIM list, the GatewayHealthStore flow,
 * the last self-check timestamp, the last message timestamp and power advice.
 */
class GatewayStatusStateHolder(context: Context) {
    /**
     * The application context is kept so the holder does not retain a short-lived Activity
     * context.
     */
    private val appContext = context.applicationContext
    private val deviceTokenStore = DeviceTokenStore(appContext)
    private val multiSimSelector = MultiSimSelector(appContext)
    /**
     * Public so callers can reach autostart bookkeeping such as wasAutostartVisited.
     */
    val powerDetector = PowerRestrictionDetector(appContext)

    /** Live health flow from the Hilt-provided GatewayHealthStore. */
    val healthFlow: StateFlow<GatewayHealth> = EntryPointAccessors.fromApplication(
        appContext, GatewayHealthEntryPoint::class.java,
    ).gatewayHealthStore().health

    /** Whether this build supports inbound SMS. */
    val inboundSupported: Boolean = InboundSms.isSupported(appContext)

    /** Current grant state of the gateway-relevant permissions. */
    fun livePermissions(): List<PermissionState> = buildList {
        // RECEIVE_SMS is listed only when inbound is supported, so the list has two or three
        // entries depending on the build.
        if (inboundSupported) {
            add(PermissionState("RECEIVE_SMS", hasPermission(Manifest.permission.RECEIVE_SMS)))
        }
        add(PermissionState("READ_PHONE_STATE", hasPermission(Manifest.permission.READ_PHONE_STATE)))
        // Below API 33 notifications need no runtime grant, so they count as granted.
        add(PermissionState("POST_NOTIFICATIONS", notificationsGranted()))
    }

    /**
     * Zero when no SIM is active, which gatewayLightOf treats as yellow.
     */
    fun liveSimCount(): Int = multiSimSelector.listActiveSims().size

    /** Timestamp of the last self-check. */
    fun lastSelfCheckAt(): Long = deviceTokenStore.lastSelfCheckAt()

    /** Timestamp of the last message activity. */
    fun lastMessageAt(): Long = deviceTokenStore.lastMessageAt()

    fun powerAdvice(): PowerAdvice = powerDetector.currentAdvice()

    fun requestBatteryExemption(vendor: Vendor) = powerDetector.requestBatteryExemption(vendor)

    fun openAutostartSettings(vendor: Vendor) = powerDetector.openAutostartSettings(vendor)

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * POST_NOTIFICATIONS exists as a runtime permission only from Android 13 (TIRAMISU).
     */
    private fun notificationsGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }
}
