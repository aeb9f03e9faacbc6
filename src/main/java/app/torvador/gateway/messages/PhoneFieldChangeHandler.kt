/*
 * Callback for a Compose text field that normalizes typed phone input through E164.autoCorrect and
 * stores it in shared state.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.torvador.gateway.core.E164

internal class PhoneFieldChangeHandler(
    private val phoneField: MutableState<TextFieldValue>,
    private val errorMessage: MutableState<SendMessageError?>
) : (TextFieldValue) -> Unit {
    override fun invoke(new: TextFieldValue) {
        val cleaned = E164.autoCorrect(new.text)
        // A corrected number replaces the input and puts the cursor at its end
        phoneField.value = if (cleaned != new.text) {
            TextFieldValue(cleaned, selection = TextRange(cleaned.length))
        } else {
            // An unchanged value is kept whole, so the user's cursor and selection are preserved.
            new
        }
        // Any phone edit clears the error, including the upgrade offer that TextChangeHandler
        // keeps.
        errorMessage.value = null
    }
}
