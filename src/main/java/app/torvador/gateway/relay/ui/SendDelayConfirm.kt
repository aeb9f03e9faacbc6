package app.torvador.gateway.relay.ui

import androidx.compose.runtime.MutableState

/**
 * Confirm action for the relay send-delay dialog.
 *
 * Resolves the text field to an `Int` and hands it to [onConfirm]. Falls
 * back to [initialSeconds] when the field does not parse as an `Int`.
 */
class SendDelayConfirm(
    private val onConfirm: (Int) -> Unit,
    private val initialSeconds: Int,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // An empty field does not parse, so it confirms initialSeconds instead of zero.
        val seconds = sendDelayText(text).toIntOrNull() ?: initialSeconds
        onConfirm(seconds)
    }
}
