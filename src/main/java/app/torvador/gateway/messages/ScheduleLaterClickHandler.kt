/*
 * Click callback that checks the phone with canonicalPhoneOrNull and passes the canonical number
 * and current message text to onScheduleLater.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class ScheduleLaterClickHandler(
    private val phone: String,
    private val invalidPhoneMessage: String,
    private val errorMessage: MutableState<SendMessageError?>,
    private val onScheduleLater: (String, String) -> Unit,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null result skips scheduling entirely.
        canonicalPhoneOrNull(phone, invalidPhoneMessage, errorMessage)?.let { canonical ->
            onScheduleLater(canonical, text.value)
        }
    }
}
