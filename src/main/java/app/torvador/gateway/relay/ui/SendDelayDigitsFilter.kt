package app.torvador.gateway.relay.ui

import androidx.compose.runtime.MutableState

/**
 * `onValueChange` callback for the relay send-delay input: keeps only
 * digits and truncates the result to three characters.
 */
class SendDelayDigitsFilter(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Digits only, at most three, so "12a345" becomes "123" and the value stays within 0 to
        // 999.
        setSendDelayText(text, value.filter(Char::isDigit).take(3))
    }
}
