/*
 * Builds ordered lists of candidate Intents for opening OEM autostart and battery-optimization
 * settings screens. vendorComponents supplies per-vendor package/class pairs. autostartCandidates
 * turns each pair into an explicit-component Intent and appends the app-details screen.
 * batteryExemptionCandidates starts with the direct exemption request, adds the Xiaomi powerkeeper
 * page only for that vendor, then adds two generic settings screens. The object holds no state, so
 * every call builds fresh lists.
 */
package app.torvador.gateway.health

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Vendor-specific OEM-settings intents for autostart and battery-optimization
 * exemption, each list ending in a generic fallback.
 */
object VendorAutostartIntents {

    /** Ordered list of OEM autostart component candidates for [vendor]. */
    fun vendorComponents(vendor: Vendor): List<ComponentCoord> = when (vendor) {
        Vendor.XIAOMI -> listOf(
            ComponentCoord(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        // Both Huawei candidates are in the same package, and the list puts the startup manager
        // before the protect screen.
        Vendor.HUAWEI -> listOf(
            ComponentCoord(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            ComponentCoord(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity",
            ),
        )
        Vendor.SAMSUNG -> listOf(
            ComponentCoord(
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
            ),
        )
        // OPPO and REALME share these two candidates, with the coloros package first and the oppo
        // package second.
        Vendor.OPPO, Vendor.REALME -> listOf(
            ComponentCoord(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity",
            ),
            ComponentCoord(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity",
            ),
        )
        // With no vendor components, autostartCandidates returns only the app-details Intent.
        Vendor.GENERIC -> emptyList()
    }

    /** Battery-optimization exemption candidates, ordered most-specific first. */
    fun batteryExemptionCandidates(
        vendor: Vendor,
        packageName: String,
        appLabel: String,
    ): List<Intent> = buildList {
        // Direct exemption request for this package.
        add(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.fromParts("package", packageName, null),
            ),
        )
        // MIUI powerkeeper per-app configuration page.
        if (vendor == Vendor.XIAOMI) {
            // This Intent has no action, only an explicit component plus the package name and
            // label extras.
            add(
                Intent().setComponent(
                    ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                    ),
                ).putExtra("package_name", packageName)
                    .putExtra("package_label", appLabel),
            )
        }
        // Generic fallbacks the user can navigate themselves.
        add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        // App details closes the list, which gives four Intents for XIAOMI and three for any other
        // vendor.
        add(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ),
        )
    }

    /** Autostart-toggle candidates: vendor first, then app-details. */
    fun autostartCandidates(vendor: Vendor, packageName: String): List<Intent> {
        val out = vendorComponents(vendor).map { coord ->
            Intent().setComponent(ComponentName(coord.pkg, coord.cls))
        }
        // Appending keeps vendor screens ahead of app details, so HUAWEI yields three Intents and
        // GENERIC yields one.
        return out + Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
    }
}
