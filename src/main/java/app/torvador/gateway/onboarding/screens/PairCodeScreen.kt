/*
 * Compose screen for pairing the phone with a six-digit code, plus the coroutine that runs the
 * pairing call and maps its result. Tapping connect checks READ_PHONE_STATE and asks for it if
 * needed, then lists the active SIMs. With two or more SIMs, it records them in the state and
 * hands off to the naming step. Otherwise pairWithoutSimNames calls
 * PairingController.performPairing and updates the screen's remembered state through setter
 * lambdas: the submitting flag, an inline error, or a rebind prompt. Confirming that prompt runs
 * the same pairing again with rebind set.
 */
package app.torvador.gateway.onboarding.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.ui.theme.TorvaDorTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all in-progress UI state locally; code and device name live in OnboardingState, so they
 * persist outside this composable.
 */
@Composable
fun PairCodeScreen(
    state: OnboardingState,
    onSubmitted: () -> Unit,
    onNameSims: () -> Unit,
    onBack: () -> Unit,
    onOpenManual: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Tied to this composition, so a pairing coroutine launched from here is cancelled if the
    // screen leaves composition before the call returns.
    val scope = rememberCoroutineScope()
    // While true, the connect button is disabled and shows a spinner instead of its label.
    var isSubmitting by remember { mutableStateOf(false) }
    // Set from pairing failures and from dismissing the rebind dialog; any edit to the code field
    // clears it again.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Non-null when the server returned `device_exists`; holds the message shown in the
    // dialog that asks whether to rebind this phone to the existing device.
    var rebindPrompt by remember { mutableStateOf<String?>(null) }

    // Confirming clears the prompt first so the dialog closes, then retries with rebind = true.
    // Dismissing turns the server's device_exists answer into the same slot-taken error used for
    // sim_slot_taken.
    rebindPrompt?.let { message ->
        RebindDeviceDialog(
            serverMessage = message,
            onConfirm = {
                rebindPrompt = null
                pairWithoutSimNames(scope, { isSubmitting = it }, context, state, onSubmitted, { errorMessage = it }, { rebindPrompt = it }, rebind = true)
            },
            onDismiss = {
                rebindPrompt = null
                errorMessage = context.getString(R.string.pair_slot_taken)
            },
        )
    }

    // Called directly when the permission is already held, and from the permission callback. That
    // callback ignores the grant result, so this path runs after both an accept and a denial.
    val proceedAfterPhoneState = {
        val sims = MultiSimSelector(context.applicationContext).listActiveSims()
        if (sims.size >= 2) {
            // Dual SIM — collect user-friendly names before pairing.
            state.onSimsDetected(sims)
            onNameSims()
        } else {
            pairWithoutSimNames(scope, { isSubmitting = it }, context, state, onSubmitted, { errorMessage = it }, { rebindPrompt = it })
        }
    }

    // Registered during composition as the Activity Result API requires; it is only launched from
    // the connect button.
    val requestPhoneState = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { proceedAfterPhoneState() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = stringResource(R.string.pair_code_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.pair_code_instructions, stringResource(R.string.app_name)),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.pair_code_hint, stringResource(R.string.app_name)),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        // The link is built by trimming trailing slashes from serverUrl and appending
        // /web/register. For example, "host/" and "host" both become "host/web/register".
        TextButton(
            onClick = {
                val url = "${state.serverUrl.trimEnd('/')}/web/register"
                runCatching {
                    // NEW_TASK is added because the context may not be an Activity. runCatching
                    // silently drops a failed launch, such as when no app can open the URL.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.pair_code_register_prompt)) }
        Spacer(Modifier.height(20.dp))
        // Edits go straight into OnboardingState; no length or format rule is applied here.
        OutlinedTextField(
            value = state.deviceModel,
            onValueChange = state::onDeviceModelChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.pair_code_device_name_label)) },
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))
        // Clearing the error on each keystroke also resets isError, so the red state lasts only
        // until the user edits.
        OutlinedTextField(
            value = state.sixDigitCode,
            onValueChange = {
                state.onSixDigitCodeChange(it)
                if (errorMessage != null) errorMessage = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.pair_code_input_label)) },
            placeholder = { Text(stringResource(R.string.pair_code_input_hint)) },
            isError = errorMessage != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // errorMessage is a delegated var and cannot be smart-cast, which is why orEmpty is used
        // even inside the null check.
        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = errorMessage.orEmpty(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (state.sixDigitCode.length == 6 && !isSubmitting) {
                    errorMessage = null
                    // READ_PHONE_STATE is needed before MultiSimSelector can list SIMs, so the
                    // permission step always comes before the SIM count decision.
                    val alreadyGranted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (alreadyGranted) {
                        proceedAfterPhoneState()
                    } else {
                        requestPhoneState.launch(Manifest.permission.READ_PHONE_STATE)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.sixDigitCode.length == 6 && !isSubmitting,
        ) {
            // Fixed 20dp height keeps the button from resizing when the label is swapped for the
            // spinner.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.height(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(stringResource(R.string.action_connect))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Moves to the manual token entry path instead of the code path.
        TextButton(onClick = onOpenManual, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.pair_code_use_token_instead))
        }
    }
}

/** Pairs without SIM display names (the 1-SIM / skip-naming path). */
private fun pairWithoutSimNames(
    scope: CoroutineScope,
    setSubmitting: (Boolean) -> Unit,
    context: Context,
    state: OnboardingState,
    onSubmitted: () -> Unit,
    setError: (String) -> Unit,
    setRebindPrompt: (String?) -> Unit,
    rebind: Boolean = false,
) {
    // Set before launch so the button is disabled within the same frame as the tap, rather than
    // after the coroutine starts.
    setSubmitting(true)
    scope.launch {
        // The empty list means no SIM display names. rebind is false on the first attempt and true
        // only when the user confirms the dialog.
        val result = PairingController.performPairing(
            context,
            state,
            emptyList(),
            rebind = rebind,
        )
        // Cleared before the result is handled, so the button re-enables on every failure. On
        // success the caller navigates away anyway.
        setSubmitting(false)
        // Rejected results are split by server code. device_exists opens the rebind dialog with
        // the server's message. sim_slot_taken and device_limit_reached get fixed local strings.
        // Any other code shows the server message.
        when (result) {
            is PairingResult.Success -> {
                // Only a rebind that succeeded shows this toast; a normal first pairing goes
                // straight to onSubmitted.
                if (result.rebound) {
                    Toast.makeText(
                        context,
                        R.string.pair_rebound_done,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                onSubmitted()
            }
            is PairingResult.InvalidCode -> setError(context.getString(R.string.pair_code_invalid))
            is PairingResult.NetworkError -> setError(context.getString(R.string.pair_code_network_error))
            is PairingResult.Rejected -> when (result.code) {
                "device_exists" -> setRebindPrompt(result.message)
                "sim_slot_taken" -> setError(context.getString(R.string.pair_slot_taken))
                "device_limit_reached" -> setError(context.getString(R.string.pair_device_limit))
                else -> setError(result.message.ifBlank {
                    // Used only when the server message is blank, so the user still sees the raw
                    // rejection code inside the generic error text.
                    context.getString(R.string.pair_code_error, result.code)
                })
            }
            is PairingResult.Error -> setError(context.getString(R.string.pair_code_error, result.message))
        }
    }
}

/**
 * Builds a fresh OnboardingState from the preview context with empty inputs, so the connect button
 * renders disabled.
 */
@Preview(name = "Pair with code · empty", showBackground = true)
@Composable
private fun PairCodeScreenPreview() = TorvaDorTheme {
    PairCodeScreen(
        state = OnboardingState(LocalContext.current),
        onSubmitted = {},
        onNameSims = {},
        onBack = {},
        onOpenManual = {},
    )
}
