package app.torvador.gateway.relay.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Resolve the messenger link for [channel] and open it.
 *
 * On a null [RelaySettingsStateHolder.messengerLink] result,
 * [RelaySettingsStateHolder.forwardersError] is shown through
 * [addForwarderError]. A [Context.startActivity] failure (for example, no
 * app installed to handle the link) is caught too and reported through
 * [addForwarderError] as its [Throwable.message].
 */
suspend fun openMessengerLink(
    context: Context,
    holder: RelaySettingsStateHolder,
    channel: String,
    addForwarderError: MutableState<String?>,
) {
    // A null link means the holder could not resolve one, and its forwardersError explains why.
    val link = holder.messengerLink(channel)
    if (link == null) {
        setAddForwarderError(addForwarderError, holder.forwardersError)
        return
    }
    // Cleared before launching so an earlier error does not stay on screen after a successful
    // open.
    setAddForwarderError(addForwarderError, null)
    try {
        // NEW_TASK is added because the context may not be an Activity, and starting outside a
        // task needs it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Throwable) {
        // Any launch failure is shown, not thrown; a null message clears the error instead.
        setAddForwarderError(addForwarderError, e.message)
    }
}
