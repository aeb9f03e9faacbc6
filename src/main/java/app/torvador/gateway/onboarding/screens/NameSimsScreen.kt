/*
 * Collects a name for every detected SIM into the onboarding state, then pairs with the server
 * using those names. The pairing result becomes navigation, an error line or a rebind dialog. Text
 * fields write straight into OnboardingState, while busy, error and the pending rebind message
 * live only in this composition. A pairing attempt runs in the screen's coroutine scope. A
 * device_exists rejection pauses the flow until the user confirms a rebind retry or dismisses it.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
import kotlinx.coroutines.launch

/** Names each detected SIM, then pairs with those names (two or more SIMs). */
@Composable
fun NameSimsScreen(state: OnboardingState, onContinue: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var rebindPrompt by remember { mutableStateOf<String?>(null) }

    // Shared by the Continue button and the rebind dialog; only the rebind flag differs between
    // the two paths.
    fun pair(rebind: Boolean) {
        // Setting busy first disables Continue until the result comes back, so repeated taps do
        // not start a second pairing.
        busy = true
        scope.launch {
            val result = PairingController.performPairing(context, state, state.simNamings(), rebind = rebind)
            // busy and any earlier error are cleared before the result is handled, so each branch
            // starts from a blank error line.
            busy = false
            error = null
            // Unknown rejection codes use the generic error with the server message, or with the
            // code itself when the message is blank: code "x" with message "" shows "x".
            when (result) {
                is PairingResult.Success -> onContinue()
                is PairingResult.Rejected -> when (result.code) {
                    "device_exists" -> rebindPrompt = result.message
                    "sim_slot_taken" -> error = context.getString(R.string.pair_slot_taken)
                    "device_limit_reached" -> error = context.getString(R.string.pair_device_limit)
                    else -> error = context.getString(R.string.pair_code_error, result.message.ifBlank { result.code })
                }
                PairingResult.InvalidCode -> error = context.getString(R.string.pair_code_invalid)
                PairingResult.NetworkError -> error = context.getString(R.string.pair_code_network_error)
                is PairingResult.Error -> error = context.getString(R.string.pair_code_error, result.message)
            }
        }
    }

    // While a message is pending the dialog is shown. Confirming clears it and retries with rebind
    // = true; dismissing clears it and shows the slot-taken error instead.
    rebindPrompt?.let { message ->
        RebindDeviceDialog(
            serverMessage = message,
            onConfirm = { rebindPrompt = null; pair(rebind = true) },
            onDismiss = { rebindPrompt = null; error = context.getString(R.string.pair_slot_taken) },
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.name_sims_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.name_sims_instructions), style = MaterialTheme.typography.bodyMedium)
        // Sorting by slot index keeps field order stable, with slot 0 labelled 1; a slot with no
        // name yet shows an empty field.
        state.detectedSims.sortedBy { it.slotIndex }.forEach { sim ->
            OutlinedTextField(
                value = state.simNames[sim.slotIndex].orEmpty(),
                onValueChange = { state.onSimNameChange(sim.slotIndex, it) },
                label = { Text("${stringResource(R.string.name_sims_slot_label)} ${sim.slotIndex + 1} · ${stringResource(R.string.name_sims_name_label)}") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only busy gates this button; empty SIM names are passed to pairing as they are.
        Button(onClick = { pair(rebind = false) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_continue))
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_back)) }
    }
}
