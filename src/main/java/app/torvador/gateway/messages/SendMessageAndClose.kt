package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState

// Closes the compose dialog when sending succeeds, otherwise reports the error.
internal suspend fun sendMessageAndClose(
    holder: MessagesStateHolder,
    phone: String,
    text: String,
    onResult: (SendMessageError) -> Unit,
    showComposeDialog: MutableState<Boolean>,
) {
    // A null result means the send succeeded; any non-null error keeps the dialog open and goes to
    // onResult instead.
    val error = holder.sendMessage(phone, text)
    if (error == null) {
        showComposeDialog.value = false
    } else {
        onResult(error)
    }
}
