package app.torvador.gateway.relay

import android.content.Intent

/**
 * Asks the OS whether this app may be restricted in the background, and where
 * the user can change that.
 */
interface PowerRestrictionProbe {

    /**
     * True if the OS may restrict this app in the background.
     */
    fun isRestricted(): Boolean

    /**
     * The intent that opens the settings screen where the user can lift the
     * restriction.
     */
    fun settingsIntent(): Intent

    /**
     * A short tag naming the device vendor, used to pick vendor-specific
     * instructions.
     */
    fun vendorTag(): String
}
