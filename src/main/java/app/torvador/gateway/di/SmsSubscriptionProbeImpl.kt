/*
 * Answers two questions about the device's SMS readiness for the relay layer. The SIM count comes
 * from MultiSimSelector's list of active SIMs, and the permission check runs against the
 * application context. Nothing is cached, so each call reflects the current state.
 */
package app.torvador.gateway.di

import android.Manifest
import android.content.Context
import androidx.core.content.PermissionChecker
import app.torvador.gateway.relay.SmsSubscriptionProbe
import app.torvador.gateway.sms.MultiSimSelector
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reports the number of active SIMs and whether `READ_PHONE_STATE` is granted.
 */
@Singleton
class SmsSubscriptionProbeImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val multiSimSelector: MultiSimSelector,
) : SmsSubscriptionProbe {

    override fun activeSimCount(): Int =
        multiSimSelector.listActiveSims().size

    /**
     * PermissionChecker can also report a denial through app ops, so only an exact
     * PERMISSION_GRANTED counts as granted.
     */
    override fun hasReadPhoneState(): Boolean =
        PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PermissionChecker.PERMISSION_GRANTED
}
