/*
 * Click callback that clears the old error, checks the phone, sets the sending flag and calls
 * onSend with a SendResultHandler for failures.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class SendClickHandler(
    private val onSend: (String, String, (SendMessageError) -> Unit) -> Unit,
    private val errorMessage: MutableState<SendMessageError?>,
    private val phone: String,
    private val invalidPhoneMessage: String,
    private val sending: MutableState<Boolean>,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        errorMessage.value = null
        val canonical = canonicalPhoneOrNull(phone, invalidPhoneMessage, errorMessage) ?: return
        // The flag is set only after validation passes; SendResultHandler resets it when onSend
        // reports an error.
        sending.value = true
        onSend(canonical, text.value, SendResultHandler(sending, errorMessage))
    }
}
