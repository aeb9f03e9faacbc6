package app.torvador.gateway.health

import android.app.Activity
import android.os.Bundle

/**
 * Requests a battery-optimization exemption for the detected vendor via
 * [PowerRestrictionDetector] and finishes immediately.
 */
class PowerSettingsRedirectActivity : Activity() {
    /**
     * This activity has no UI of its own; it only hands off to a settings screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val detector = PowerRestrictionDetector(this)
        detector.requestBatteryExemption(detector.currentAdvice().vendor)
        // Finishes right after launching, so returning from settings does not land on an empty
        // activity.
        finish()
    }
}
