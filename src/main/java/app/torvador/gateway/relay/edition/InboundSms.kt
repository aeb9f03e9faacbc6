package app.torvador.gateway.relay.edition

import android.content.Context
import app.torvador.gateway.BuildConfig

/** Whether this edition of the app receives SMS (the full edition does). */
object InboundSms {
    @Suppress("UNUSED_PARAMETER")
    fun isSupported(context: Context): Boolean = BuildConfig.FLAVOR_edition == "full"
}
