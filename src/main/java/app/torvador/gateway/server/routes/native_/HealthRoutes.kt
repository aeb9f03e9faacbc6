/*
 * Serves GET /v1/health, answering with a HealthDto that describes the device and the server. The
 * handler looks up an Android Context in the application attributes. Without one, it answers 503
 * "degraded" using only the Build fields. With one, it calls three private helpers for battery,
 * network transport and package version, then answers 200 "ok". Both branches derive uptime from
 * the caller's shared AtomicLong, which must hold epoch milliseconds because it is subtracted from
 * System.currentTimeMillis().
 */
package app.torvador.gateway.server.routes.native_

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build

import androidx.core.content.ContextCompat

import app.torvador.gateway.server.dto.DeviceHealthDto
import app.torvador.gateway.server.dto.HealthDto
import app.torvador.gateway.server.dto.ServerHealthDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.util.AttributeKey

import java.util.concurrent.atomic.AtomicLong

/** Application attribute holding the Android [Context] used to read device health. */
val HealthContextKey = AttributeKey<Context>("torvador.context")

/**
 * Version reported in the degraded reply, and whenever the package's versionName is null or cannot
 * be read.
 */
private const val SERVER_VERSION = "0.1.0"

/**
 * Health routes. If no [Context] is registered under [HealthContextKey] on the Application
 * attributes, responds 503 with the `degraded` shape.
 */
fun Route.healthRoutes(serverStartMillis: AtomicLong) {
    get("/v1/health") {
        // getOrNull yields null for an unregistered key, so a missing Context selects the degraded
        // branch instead of throwing.
        val appCtx = call.application.attributes.getOrNull(HealthContextKey)
        if (appCtx == null) {
            // Build fields need no Context, so the degraded reply still fills them; battery is
            // null, charging is false and network is "UNKNOWN". Uptime uses integer division, so a
            // start 2,999 ms ago reports 2 seconds.
            call.respond(
                HttpStatusCode.ServiceUnavailable,
                HealthDto(
                    status = "degraded",
                    device = DeviceHealthDto(
                        model = Build.MODEL ?: "unknown",
                        manufacturer = Build.MANUFACTURER ?: "unknown",
                        androidVersion = Build.VERSION.RELEASE ?: "unknown",
                        sdk = Build.VERSION.SDK_INT,
                        battery = null,
                        isCharging = false,
                        networkType = "UNKNOWN",
                    ),
                    server = ServerHealthDto(
                        version = SERVER_VERSION,
                        uptimeSeconds = ((System.currentTimeMillis() - serverStartMillis.get()) / 1000L),
                    ),
                ),
            )
            // Without this return, the ok branch would respond a second time on the same call.
            return@get
        }
        // All three helpers run on every request, so each reply reflects the device state at that
        // moment.
        val (batteryPercent, isCharging) = readBattery(appCtx)
        val networkType = readNetworkType(appCtx)
        val version = readVersion(appCtx)
        call.respond(
            HttpStatusCode.OK,
            HealthDto(
                status = "ok",
                device = DeviceHealthDto(
                    model = Build.MODEL ?: "unknown",
                    manufacturer = Build.MANUFACTURER ?: "unknown",
                    androidVersion = Build.VERSION.RELEASE ?: "unknown",
                    sdk = Build.VERSION.SDK_INT,
                    battery = batteryPercent,
                    isCharging = isCharging,
                    networkType = networkType,
                ),
                server = ServerHealthDto(
                    version = version,
                    uptimeSeconds = ((System.currentTimeMillis() - serverStartMillis.get()) / 1000L),
                ),
            ),
        )
    }
}

/**
 * The catch covers any failure of the package lookup; both a thrown lookup and a null versionName
 * fall back to SERVER_VERSION.
 */
private fun readVersion(appCtx: Context): String = try {
    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName ?: SERVER_VERSION
} catch (_: Exception) {
    SERVER_VERSION
}

/**
 * Returns (null, false) when the BatteryManager service is unavailable; otherwise the capacity
 * property is passed through with no range check.
 */
private fun readBattery(appCtx: Context): Pair<Int?, Boolean> {
    val bm = ContextCompat.getSystemService(appCtx, BatteryManager::class.java)
        ?: return null to false
    val percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    val charging = bm.isCharging
    return percent to charging
}

/**
 * "UNKNOWN" means the service or capabilities could not be read, while "NONE" means there is no
 * active network.
 */
private fun readNetworkType(appCtx: Context): String {
    val cm = ContextCompat.getSystemService(appCtx, ConnectivityManager::class.java)
        ?: return "UNKNOWN"
    val activeNetwork: Network = cm.activeNetwork ?: return "NONE"
    val caps: NetworkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return "UNKNOWN"
    // The first matching transport wins, so a network reporting both WIFI and VPN transports is
    // labelled "WIFI".
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "OTHER"
    }
}
