/*
 * Renders the body of a dialog for adding a message forwarder: a type picker, a destination or
 * messenger-link section, text and sender filters, an optional bot token, a fallback switch, an
 * error line and the action buttons. Every input is read from and written back to MutableState
 * objects that the caller owns, so edits trigger recomposition and survive switching between
 * types. Two types take a different path: they show a link button that calls onLinkMessenger and
 * keep the confirm button disabled. For every other type, confirming hands the collected values to
 * onConfirm as seven positional strings.
 */
package app.torvador.gateway.relay.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.relay.R

/**
 * Holds the caller's state handles and callbacks. The class keeps no state of its own, and each
 * field change here is a write into the caller's MutableState.
 */
internal class AddForwarderDialogColumnContent(
    private val typeState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val destinationLabel: String,
    private val filterState: MutableState<String>,
    private val filterModeState: MutableState<String>,
    private val senderFilterState: MutableState<String>,
    private val botTokenState: MutableState<String>,
    private val isFallbackState: MutableState<Boolean>,
    private val errorText: String?,
    private val onLinkMessenger: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String, String, String, String, String, String, String) -> Unit,
) {
    /**
     * The invoke operator lets an instance be called like a composable function. The given
     * ColumnScope is entered, but all content goes into a fresh padded Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.forwarder_dialog_title),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            // Remembered per composition position, so the chip row keeps its scroll offset across
            // recompositions when the chips are wider than the dialog.
            val scroll = rememberScrollState()
            Row(
                modifier = Modifier.horizontalScroll(scroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The order of the chips follows this resource array, not the map below.
                val types = stringArrayResource(R.array.forwarder_types)
                // The telegram_bot label is a formatted string that takes the app name as its
                // argument.
                val labels = mapOf(
                    "sms" to stringResource(R.string.forwarder_type_sms),
                    "email" to stringResource(R.string.forwarder_type_email),
                    "max" to stringResource(R.string.forwarder_type_max),
                    "telegram_bot" to stringResource(
                        R.string.forwarder_type_telegram_bot,
                        stringResource(R.string.app_name)
                    ),
                    "telegram" to stringResource(R.string.forwarder_type_telegram_own),
                    "ntfy" to stringResource(R.string.forwarder_type_ntfy),
                    "webhook" to stringResource(R.string.forwarder_type_webhook),
                    "slack" to stringResource(R.string.forwarder_type_slack),
                    "discord" to stringResource(R.string.forwarder_type_discord),
                )
                // An array entry with no label in the map is dropped. For an array of "sms", "x",
                // "email", only two chips appear. The selected chip is whichever one equals
                // typeState, so none is highlighted if typeState holds a value not in the array.
                types.mapNotNull { t -> labels[t]?.let { t to it } }.forEach { (t, label) ->
                    FilterChip(
                        selected = typeState.value == t,
                        onClick = { typeState.value = t },
                        label = { Text(label) },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Computed once per composition. It picks the link section over the destination field
            // and also disables the confirm button below.
            val isLinkType = typeState.value == "max" || typeState.value == "telegram_bot"
            if (isLinkType) {
                Text(
                    stringResource(R.string.forwarder_link_title),
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.forwarder_link_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // The button only calls onLinkMessenger with the current type string. Nothing from
                // the other fields is passed or saved here.
                Button(
                    onClick = { onLinkMessenger(typeState.value) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.forwarder_link_get_code))
                }
            } else {
                // Hidden for link types, but destinationState keeps its text, so it reappears when
                // the user switches back.
                OutlinedTextField(
                    value = destinationState.value,
                    onValueChange = { destinationState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(destinationLabel) },
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The text is stored as typed. Only a trim happens on confirm, and splitting on the
            // separator is not done in this code.
            OutlinedTextField(
                value = filterState.value,
                onValueChange = { filterState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Фильтры (текст или +NNN, через |)") },
                singleLine = true,
            )
            val templateScroll = rememberScrollState()
            Row(
                modifier = Modifier
                    .horizontalScroll(templateScroll)
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Both preset chips overwrite the whole filter text rather than appending to it.
                AssistChip(
                    onClick = { filterState.value = "код | пароль | pin" },
                    label = { Text("OTP", style = MaterialTheme.typography.labelSmall) }
                )
                AssistChip(
                    onClick = { filterState.value = "+948 | +86" },
                    label = { Text("Спам-коды", style = MaterialTheme.typography.labelSmall) }
                )
            }
            // Mode chips appear only for a non-blank filter. When the filter is cleared,
            // filterModeState keeps its last value and is still sent on confirm.
            if (filterState.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                val modeScroll = rememberScrollState()
                Row(
                    modifier = Modifier.horizontalScroll(modeScroll),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // If filterModeState holds anything other than "allow" or "block", neither
                    // chip is shown as selected.
                    FilterChip(
                        selected = filterModeState.value == "allow",
                        onClick = { filterModeState.value = "allow" },
                        label = { Text("Разрешить совпавшие") },
                    )
                    FilterChip(
                        selected = filterModeState.value == "block",
                        onClick = { filterModeState.value = "block" },
                        label = { Text("Запретить совпавшие") },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // The sender filter is always shown, whatever the type, and is trimmed on confirm.
            OutlinedTextField(
                value = senderFilterState.value,
                onValueChange = { senderFilterState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Фильтр по отправителю (цифры или текст)") },
                singleLine = true,
            )
            // The token field is shown only for the "telegram" type. botTokenState is still sent
            // on confirm for every type, carrying whatever it last held.
            if (typeState.value == "telegram") {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = botTokenState.value,
                    onValueChange = { botTokenState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Bot token (https://t.me/BotFather)") },
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width left over in the row, which
                // pushes the Switch to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.forwarder_role_fallback_label),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.forwarder_role_fallback_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch's boolean is turned into a role string only on confirm: true becomes
                // "fallback" and false becomes "duplicator".
                Switch(
                    checked = isFallbackState.value,
                    onCheckedChange = { isFallbackState.value = it },
                )
            }
            // Shown whenever errorText is non-null, including an empty string, which still adds
            // the spacer.
            if (errorText != null) {
                Spacer(Modifier.height(12.dp))
                Text(errorText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // Confirm is enabled only for non-link types with a non-blank destination, so the
            // trimmed destination it sends is never empty. Arguments go out in a fixed order:
            // type, destination, filter, filter mode, sender filter, token, role. Type and mode
            // are passed untrimmed. The caller's onConfirm must match this order because all seven
            // are plain strings.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Cancel only calls onDismiss. None of the state is reset here.
                TextButton(onClick = onDismiss) { Text("Отмена") }
                Spacer(Modifier.width(8.dp))
                // Link-based types are added through the messenger flow, not this button
                TextButton(
                    enabled = !isLinkType && destinationState.value.isNotBlank(),
                    onClick = {
                        onConfirm(
                            typeState.value,
                            destinationState.value.trim(),
                            filterState.value.trim(),
                            filterModeState.value,
                            senderFilterState.value.trim(),
                            botTokenState.value.trim(),
                            if (isFallbackState.value) "fallback" else "duplicator",
                        )
                    }
                ) { Text("Добавить") }
            }
        }

        }
    }
}
