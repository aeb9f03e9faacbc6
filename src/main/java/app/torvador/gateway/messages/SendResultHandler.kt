/*
 * Failure callback for onSend that clears the sending flag and stores the reported
 * SendMessageError in errorMessage.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

internal class SendResultHandler(
    private val sending: MutableState<Boolean>,
    private val errorMessage: MutableState<SendMessageError?>
) : (SendMessageError) -> Unit {
    override fun invoke(error: SendMessageError) {
        sending.value = false
        errorMessage.value = error
    }
}
