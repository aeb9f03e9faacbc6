package app.torvador.gateway.di

import android.content.Context
import android.content.Intent
import app.torvador.gateway.health.PowerRestrictionDetector
import app.torvador.gateway.health.PowerSettingsRedirectActivity
import app.torvador.gateway.relay.PowerRestrictionProbe
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Bridge from the production `PowerRestrictionDetector` to the
 * `PowerRestrictionProbe` interface used by the relay layer.
 *
 * The detector is created lazily once; each query asks it for fresh
 * advice.
 */
@Singleton
class PowerRestrictionProbeImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : PowerRestrictionProbe {

    /**
     * Lazy so the detector is built on first query rather than at injection, and then reused by
     * every later call.
     */
    private val detector: PowerRestrictionDetector by lazy {
        PowerRestrictionDetector(context)
    }

    /**
     * Each call asks for fresh advice, so a change in power settings shows up without recreating
     * this probe.
     */
    override fun isRestricted(): Boolean = detector.currentAdvice().shouldWarn

    /**
     * Queries advice separately from isRestricted, so the two calls may reflect different moments.
     */
    override fun vendorTag(): String = detector.currentAdvice().vendor.name

    override fun settingsIntent(): Intent =
        Intent(context, PowerSettingsRedirectActivity::class.java)
}
