package app.torvador.gateway.messages

import app.torvador.gateway.relay.api.MessageSummaryDto

/**
 * UiState for the Messages screen.
 */

data class MessagesUiState(
    /** Current direction filter (All by default). */
    val filter: MessagesFilter = MessagesFilter.All,
    /** Loaded message list. */
    val messages: List<MessageSummaryDto> = emptyList(),
    /** True while the list fetch is in flight. */
    val loading: Boolean = true,
    /** Human-readable error message from the last fetch, or null when healthy. */
    val errorMessage: String? = null,
)
