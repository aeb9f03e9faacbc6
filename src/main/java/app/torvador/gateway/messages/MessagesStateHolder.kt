package app.torvador.gateway.messages

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.torvador.gateway.R
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.api.ApiErrorText
import app.torvador.gateway.relay.api.ApiException
import app.torvador.gateway.relay.api.TorvaDorApiClient

/**
 * Plain (non-ViewModel) state holder for the Messages screen. Owns the message list state and the
 * filter, and exposes loading + send operations.
 */
class MessagesStateHolder(private val context: Context) {

    private val logTag = "MessagesStateHolder"

    var state: MessagesUiState by mutableStateOf(MessagesUiState())
        private set

    private suspend fun apiClient(): TorvaDorApiClient {
        val tokenStore = DeviceTokenStore(context)
        // Refresh the JWT before reading it, so the client is built with a current token.
        JwtRefresher(tokenStore).ensureValid()
        return TorvaDorApiClient(tokenStore.serverUrl(), tokenStore.authJwt())
    }

    /** Load the message list. Called on screen ON_RESUME and after a send. */
    suspend fun load() {
        // Clears any previous error so a stale message does not show while reloading.
        state = state.copy(loading = true, errorMessage = null)
        val client = apiClient()
        // Read the filter at call time, so setFilter's update applies to this fetch.
        val direction = state.filter.direction
        client.getMessages(direction).fold(
            onSuccess = { response ->
                state = state.copy(messages = response?.messages ?: emptyList(), loading = false)
            },
            onFailure = { error ->
                Logger.w(logTag, "load: getMessages failed: ${error.message}")
                state = state.copy(
                    loading = false,
                    errorMessage = ApiErrorText.humanReadable(context, error),
                )
            },
        )
    }

    /** Switch the direction filter, then reload. */
    suspend fun setFilter(filter: MessagesFilter) {
        // Filter is set before loading, so load uses the new direction.
        state = state.copy(filter = filter)
        load()
    }

    /**
     * Send an SMS. Returns null on success (after reloading the list), or a [SendMessageError]
     * to show in the UI.
     */
    suspend fun sendMessage(phoneNumber: String, text: String): SendMessageError? {
        val client = apiClient()
        client.sendMessage(phoneNumber, text).fold(
            onSuccess = {
                // Reload the list after a successful send.
                load()
                return null
            },
            onFailure = { error ->
                Logger.w(logTag, "sendMessage: failed: ${error.message}")
                // Special-case 402 upgrade_required.
                if (error is ApiException && error.statusCode == 402 && error.rawBody.contains("upgrade_required")) {
                    return SendMessageError(
                        message = context.getString(R.string.messages_send_upgrade_required),
                        upgradeRequired = true,
                    )
                }
                return SendMessageError(message = ApiErrorText.humanReadable(context, error))
            },
        )
    }
}
