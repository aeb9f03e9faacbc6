/*
 * Renders the body of a send-delay dialog: a title, a single-line text field bound to the
 * caller-owned text state, and right-aligned cancel and save buttons. Because the caller holds the
 * text state, its value survives recomposition and can be read outside this content. The save
 * button's handler is built from the confirm callback, the initial seconds and that same state.
 */
package app.torvador.gateway.relay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.relay.R

@Composable
internal fun SendDelayDialogContent(
    text: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
    initialSeconds: Int,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.send_delay_dialog_title), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Each edit goes to the handler built from text rather than being written here, so the
        // field shows only what that handler leaves in the state.
        OutlinedTextField(
            value = text.value,
            onValueChange = SendDelayDigitsFilter(text),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) }
            Spacer(Modifier.width(8.dp))
            // Cancel calls onDismiss as given, while save reaches onConfirm only through a handler
            // that also receives initialSeconds and the live text state.
            TextButton(onClick = SendDelayConfirm(onConfirm, initialSeconds, text)) {
                Text(stringResource(R.string.settings_save))
            }
        }
    }
}
