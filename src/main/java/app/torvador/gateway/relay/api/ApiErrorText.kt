/*
 * Maps a failure to a localized string. Anything that is not an ApiException, null included,
 * counts as a network error. Otherwise the HTTP status picks the message; for example, 404 gets
 * the generic text with 404 filled in.
 */
package app.torvador.gateway.relay.api

import android.content.Context
import app.torvador.gateway.relay.R

object ApiErrorText {

    fun humanReadable(context: Context, error: Throwable?): String = when {
        error !is ApiException -> context.getString(R.string.relay_error_network)
        error.statusCode == 401 || error.statusCode == 403 || error.statusCode == 410 ->
            context.getString(R.string.relay_error_unlinked)
        error.statusCode == 429 -> context.getString(R.string.relay_error_rate_limited)
        error.statusCode >= 500 -> context.getString(R.string.relay_error_server)
        else -> context.getString(R.string.relay_error_generic, error.statusCode)
    }
}
