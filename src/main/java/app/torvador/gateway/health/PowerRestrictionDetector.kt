package app.torvador.gateway.health

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager

import app.torvador.gateway.R
import app.torvador.gateway.core.Logger

/**
 * Orchestrates vendor-specific autostart deep-links and the battery-optimization
 * exemption prompt, using plain SharedPreferences for bookkeeping.
 */
class PowerRestrictionDetector(private val context: Context) {

    fun currentAdvice(): PowerAdvice {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If PowerManager is unavailable the app is treated as exempt, so no warning is raised.
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        return PowerRestrictionAdvisor.evaluate(
            manufacturer = Build.MANUFACTURER ?: "",
            ignoringBatteryOptimizations = ignoring,
        )
    }

    /** Walks the vendor's battery-settings candidates and launches the first that resolves. */
    fun requestBatteryExemption(vendor: Vendor = currentAdvice().vendor) {
        val appLabel = context.getString(R.string.app_name)
        launchFirstResolvable(
            VendorAutostartIntents.batteryExemptionCandidates(vendor, context.packageName, appLabel),
            label = "battery exemption ($vendor)",
        )
    }

    /** Walks the vendor's autostart-settings candidates and launches the first that resolves. */
    fun openAutostartSettings(vendor: Vendor) {
        // Marked visited before launching, so the flag is set even when no candidate resolves.
        markAutostartVisited()
        launchFirstResolvable(
            VendorAutostartIntents.autostartCandidates(vendor, context.packageName),
            label = "autostart ($vendor)",
        )
    }

    /** Records that the autostart settings were opened. */
    fun markAutostartVisited() {
        prefs().edit().putBoolean(KEY_AUTOSTART_VISITED, true).apply()
    }

    fun wasAutostartVisited(): Boolean = prefs().getBoolean(KEY_AUTOSTART_VISITED, false)

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Walks candidates in order; the first whose resolveActivity() succeeds AND
     * which starts is taken. Starts are wrapped so an exception thrown at launch
     * falls through to the next candidate instead of crashing the caller.
     */
    private fun launchFirstResolvable(candidates: List<Intent>, label: String) {
        for (intent in candidates) {
            // NEW_TASK is required because the context may be a non-Activity context such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val started = runCatching {
                // Unresolvable intents are skipped rather than started, which avoids an
                // ActivityNotFoundException for vendor screens absent on this device.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    true
                } else {
                    false
                }
            }.getOrElse { e ->
                Logger.w(LOG_TAG, "$label: candidate failed: ${e.message}")
                false
            }
            if (started) return
        }
        // Reached only when every candidate failed or the list was empty; nothing is shown to the
        // user.
        Logger.w(LOG_TAG, "$label: no candidate resolved")
    }

    companion object {
        private const val LOG_TAG = "PowerRestrictionDetector"
        private const val PREFS_NAME = "torvador_power_hints"
        private const val KEY_AUTOSTART_VISITED = "autostart_visited"
    }
}
