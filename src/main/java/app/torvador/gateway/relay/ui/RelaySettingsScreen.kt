package app.torvador.gateway.relay.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.R
import app.torvador.gateway.relay.update.OtaUpdateChecker
import kotlinx.coroutines.launch

internal fun setAddForwarderError(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setShowAddForwarderDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun sendDelayText(state: MutableState<String>): String = state.value

internal fun setSendDelayText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Relay settings: server URL and token, toggles, send delay, forwarders, diagnostics, update check
 * and disconnect. Called from the Settings tab with [viewModel] and from RelaySettingsActivity with
 * [holder]; [onBack], when given, shows a back arrow and runs after a disconnect.
 */
@Composable
fun RelaySettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: RelaySettingsStateHolder? = null,
    holder: RelaySettingsStateHolder = checkNotNull(viewModel) { "holder or viewModel is required" },
    onSaveAndReconnect: () -> Unit = {},
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showAddForwarderDialog = remember { mutableStateOf(false) }
    val addForwarderError = remember { mutableStateOf<String?>(null) }
    var showSendDelayDialog by remember { mutableStateOf(false) }
    val updateResult = remember { mutableStateOf<OtaUpdateChecker.Result>(OtaUpdateChecker.Result.Unknown) }
    val updateChecking = remember { mutableStateOf(false) }
    var updateChecked by remember { mutableStateOf(false) }
    var diagnosticsSent by remember { mutableStateOf<Boolean?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                }
            }
            Text(stringResource(R.string.relay_settings_title), style = MaterialTheme.typography.titleLarge)
        }
        Text(
            stringResource(R.string.relay_settings_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = holder.serverUrl,
            onValueChange = holder::onServerUrlChange,
            label = { Text(stringResource(R.string.connect_account_server_url_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = holder.token,
            onValueChange = holder::onTokenChange,
            label = { Text(stringResource(R.string.connect_account_token_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            TextButton(enabled = !holder.saving, onClick = { holder.save() }) { Text(stringResource(R.string.action_save)) }
            TextButton(enabled = !holder.saving, onClick = {
                holder.save()
                onSaveAndReconnect()
            }) { Text(stringResource(R.string.relay_settings_save_reconnect)) }
        }
        holder.errorMessage?.let {
            Text("${stringResource(R.string.relay_settings_error)}: $it", color = MaterialTheme.colorScheme.error)
        }
        if (holder.errorMessage == null && holder.savedTick) Text(stringResource(R.string.relay_settings_saved))

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        SettingsSwitch(stringResource(R.string.relay_settings_gateway_enabled), holder.gatewayEnabled, holder::onGatewayEnabledChange)
        SettingsSwitch(stringResource(R.string.success_forward_label), holder.receiveSms) {
            scope.launch { holder.setReceiveSms(it) }
        }
        SettingsSwitch(
            stringResource(R.string.relay_settings_sticky_notification),
            holder.stickyNotification,
            holder::onStickyNotificationChange,
        )
        Text(
            stringResource(R.string.relay_settings_send_delay, holder.sendDelaySeconds),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showSendDelayDialog = true }
                .padding(vertical = 12.dp),
        )

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text(stringResource(R.string.relay_settings_forwarders), style = MaterialTheme.typography.titleMedium)
        holder.forwardersError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (holder.forwarders.isEmpty() && !holder.forwardersLoading) {
            Text(stringResource(R.string.relay_settings_forwarders_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        holder.forwarders.forEach { forwarder ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${forwarder.type}: ${forwarder.destination}", modifier = Modifier.weight(1f))
                TextButton(onClick = { scope.launch { removeForwarder(holder, forwarder) } }) {
                    Text(stringResource(R.string.relay_settings_remove))
                }
            }
        }
        OutlinedButton(onClick = {
            setAddForwarderError(addForwarderError, null)
            setShowAddForwarderDialog(showAddForwarderDialog, true)
        }) { Text(stringResource(R.string.forwarder_dialog_title)) }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        OutlinedButton(onClick = {
            diagnosticsSent = null
            scope.launch { diagnosticsSent = holder.sendDiagnostics(Logger.recentLog()) }
        }) { Text(stringResource(R.string.relay_settings_diagnostics)) }
        diagnosticsSent?.let {
            Text(stringResource(if (it) R.string.relay_settings_diagnostics_sent else R.string.relay_settings_diagnostics_failed))
        }
        OutlinedButton(enabled = !updateChecking.value, onClick = {
            updateChecking.value = true
            updateChecked = true
            scope.launch { checkForUpdate(context, holder.serverUrl, updateResult, updateChecking) }
        }) { Text(stringResource(R.string.relay_settings_check_update)) }
        if (updateChecked && !updateChecking.value) {
            Text(
                when (val r = updateResult.value) {
                    is OtaUpdateChecker.Result.Available -> stringResource(R.string.relay_settings_update_available, r.version)
                    OtaUpdateChecker.Result.UpToDate -> stringResource(R.string.relay_settings_up_to_date)
                    OtaUpdateChecker.Result.Unknown -> stringResource(R.string.relay_settings_update_unknown)
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = {
            holder.disconnect()
            onBack?.invoke()
        }) { Text(stringResource(R.string.relay_settings_disconnect)) }
    }

    if (showAddForwarderDialog.value) {
        val typeState = remember { mutableStateOf("sms") }
        val destinationState = remember { mutableStateOf("") }
        val filterState = remember { mutableStateOf("") }
        val filterModeState = remember { mutableStateOf("allow") }
        val senderFilterState = remember { mutableStateOf("") }
        val botTokenState = remember { mutableStateOf("") }
        val isFallbackState = remember { mutableStateOf(false) }
        Dialog(onDismissRequest = { setShowAddForwarderDialog(showAddForwarderDialog, false) }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    AddForwarderDialogColumnContent(
                        typeState, destinationState, stringResource(R.string.relay_settings_destination),
                        filterState, filterModeState, senderFilterState, botTokenState, isFallbackState,
                        addForwarderError.value,
                        onLinkMessenger = { channel -> scope.launch { openMessengerLink(context, holder, channel, addForwarderError) } },
                        onDismiss = { setShowAddForwarderDialog(showAddForwarderDialog, false) },
                        onConfirm = { type, destination, filter, filterMode, senderFilter, botToken, role ->
                            scope.launch {
                                addForwarder(
                                    holder, type, destination, filter, filterMode, senderFilter, botToken, role,
                                    addForwarderError, showAddForwarderDialog,
                                )
                            }
                        },
                    )(this)
                }
            }
        }
    }

    if (showSendDelayDialog) {
        val text = remember { mutableStateOf(holder.sendDelaySeconds.toString()) }
        Dialog(onDismissRequest = { showSendDelayDialog = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                SendDelayDialogContent(
                    text = text,
                    onDismiss = { showSendDelayDialog = false },
                    onConfirm = {
                        holder.onSendDelayChange(it)
                        showSendDelayDialog = false
                    },
                    initialSeconds = holder.sendDelaySeconds,
                )
            }
        }
    }
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
