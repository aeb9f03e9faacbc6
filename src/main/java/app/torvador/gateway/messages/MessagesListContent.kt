package app.torvador.gateway.messages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Captures the state when constructed, so the list shows the messages of that snapshot; a newer
 * state needs a new instance.
 */
private class MessagesListContent(private val state: MessagesUiState) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(state.messages) { message ->
            MessageRow(message)
        }
    }
}
