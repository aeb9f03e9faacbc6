package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class TextChangeHandler(
    private val text: MutableState<String>,
    private val errorMessage: MutableState<SendMessageError?>
) : (String) -> Unit {
    /**
     * Editing the message text clears any pending error but an upgrade offer.
     */
    override fun invoke(it: String) {
        text.value = it
        // An upgrade offer stays until the dialog closes.
        if (errorMessage.value?.upgradeRequired != true) errorMessage.value = null
    }
}
