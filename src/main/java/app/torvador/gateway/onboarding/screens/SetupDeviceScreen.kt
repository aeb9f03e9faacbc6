/*
 * Form for the manual setup path: edits the device model name and the reinstall-on-update switch,
 * then hands the onboarding state to PairingController.connectManually before moving on. Both
 * inputs are bound directly to OnboardingState, so the screen keeps nothing itself.
 * connectManually receives whatever values the state holds when Continue is pressed.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController

/** Manual path, after Connect account: names the device, then stores the server URL and token. */
@Composable
fun SetupDeviceScreen(state: OnboardingState, onContinue: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.onboarding_title), style = MaterialTheme.typography.titleLarge)
        // The field only shows state.deviceModel and forwards each edit to the state, so typed
        // text appears only once the state updates.
        OutlinedTextField(
            value = state.deviceModel,
            onValueChange = state::onDeviceModelChange,
            label = { Text(stringResource(R.string.setup_device_model_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.setup_device_reinstall_label), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.setup_device_reinstall_body), style = MaterialTheme.typography.bodySmall)
            }
            // Same binding as the text field: the switch position is whatever the state holds, and
            // flips only after onReinstallOnUpdateChange updates it.
            Switch(checked = state.reinstallOnUpdate, onCheckedChange = state::onReinstallOnUpdateChange)
        }
        // connectManually runs directly in the click handler, and onContinue follows as soon as it
        // returns; nothing checks an outcome first.
        Button(
            onClick = {
                PairingController.connectManually(context, state)
                onContinue()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_continue)) }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_back)) }
    }
}
