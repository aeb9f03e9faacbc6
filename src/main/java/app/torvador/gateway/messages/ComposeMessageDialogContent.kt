/*
 * Renders the stateless body of a compose-message dialog: a phone field, a message field, an
 * optional error line, and buttons to send later, cancel or send now. The caller owns all state,
 * passes current values in and receives every change through callbacks. Both send paths first pass
 * the raw phone and body to validateComposeDestination, and go on only when it returns a non-null
 * number, paired with the trimmed body. Sending now sets sending to true, which disables the
 * inputs and buttons and shows a spinner until onSend's result callback clears it and stores the
 * reported error.
 */
package app.torvador.gateway.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R

@Composable
internal fun ComposeMessageDialogContent(
    onDismiss: () -> Unit,
    onSend: (phoneNumber: String, body: String, onResult: (SendMessageError?) -> Unit) -> Unit,
    onScheduleLater: (phoneNumber: String, body: String) -> Unit,
    invalidPhoneMessage: String,
    sending: Boolean,
    onSendingChanged: (Boolean) -> Unit,
    phone: String,
    phoneField: TextFieldValue,
    onPhoneFieldChanged: (TextFieldValue) -> Unit,
    body: String,
    onBodyChanged: (String) -> Unit,
    errorMessage: SendMessageError?,
    onErrorChanged: (SendMessageError?) -> Unit,
    onUpgrade: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = stringResource(R.string.messages_compose_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Any edit to the number also clears the current error, so a message from an earlier
        // attempt goes away as soon as the input changes.
        OutlinedTextField(
            value = phoneField,
            onValueChange = {
                onPhoneFieldChanged(it)
                onErrorChanged(null)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = !sending,
            label = { Text(stringResource(R.string.messages_phone_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(Modifier.height(8.dp))
        // Unlike the phone field this one is not single-line, so the message can span several
        // lines; edits clear the error in the same way.
        OutlinedTextField(
            value = body,
            onValueChange = {
                onBodyChanged(it)
                onErrorChanged(null)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            label = { Text(stringResource(R.string.messages_text_label)) },
        )
        // The error block appears only while an error is held, and an error flagged as needing an
        // upgrade adds a button that calls onUpgrade.
        errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            if (it.upgradeRequired) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = onUpgrade) {
                    Text(stringResource(R.string.dashboard_upgrade))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Send later never touches the sending flag; a validated number and the trimmed body
            // go straight to onScheduleLater.
            TextButton(
                onClick = {
                    val cleaned = validateComposeDestination(
                        rawPhone = phone,
                        body = body,
                        invalidPhoneMessage = invalidPhoneMessage,
                        onErrorChanged = onErrorChanged,
                    ) ?: return@TextButton
                    onScheduleLater(cleaned, body.trim())
                },
                enabled = !sending && phone.isNotBlank() && body.isNotBlank(),
            ) {
                Text(stringResource(R.string.action_send_later))
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner shows only while sending, which is the same window in which Cancel and
            // both send buttons are disabled.
            if (sending) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp))
                Spacer(Modifier.width(8.dp))
            }
            TextButton(onClick = onDismiss, enabled = !sending) {
                Text(stringResource(R.string.action_cancel))
            }
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    val cleaned = validateComposeDestination(
                        rawPhone = phone,
                        body = body,
                        invalidPhoneMessage = invalidPhoneMessage,
                        onErrorChanged = onErrorChanged,
                    ) ?: return@TextButton
                    val trimmedBody = body.trim()
                    onSendingChanged(true)
                    onSend(cleaned, trimmedBody) { error ->
                        onSendingChanged(false)
                        // Whatever onSend reports replaces the current error, so a null result
                        // leaves no error line shown.
                        onErrorChanged(error)
                    }
                },
                enabled = !sending && phone.isNotBlank() && body.isNotBlank(),
            ) {
                Text(stringResource(R.string.action_send))
            }
        }
    }
}
