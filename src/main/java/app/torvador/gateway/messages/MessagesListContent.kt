/*
 * Emits one lazy-list row per message in the state, invoked as a function on a LazyListScope.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider

internal class MessagesListContent(private val state: MessagesUiState) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.itemsIndexed(state.messages, key = { _, m -> m.id }) { index, message ->
            if (index > 0) HorizontalDivider()
            MessageRow(message)
        }
    }
}
