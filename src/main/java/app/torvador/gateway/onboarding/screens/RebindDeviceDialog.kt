/*
 * Shows a confirmation dialog for rebinding this device, with the server's reason set into the
 * message text, and reports the user's choice through the two callbacks.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/**
 * Asks the user to confirm rebinding this device.
 *
 * [serverMessage] is shown as the reason; when it is blank a fallback reason is used.
 */
@Composable
fun RebindDeviceDialog(
    serverMessage: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This dialog keeps no visibility state of its own, so it stays on screen as long as the
    // caller keeps composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pair_rebind_title)) },
        text = {
            Text(
                stringResource(
                    R.string.pair_rebind_message,
                    serverMessage.ifBlank { stringResource(R.string.pair_rebind_fallback_reason) },
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Confirming only calls onConfirm; the caller does the rebinding.
                Text(stringResource(R.string.pair_rebind_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and an outside tap or back press both call onDismiss, so the caller
                // cannot tell them apart.
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}
