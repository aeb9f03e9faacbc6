/*
 * Renders the manual step of onboarding, where the user enters a server URL and an optional device
 * token. The screen keeps no text state of its own: it reads serverUrl and deviceToken from the
 * OnboardingState it is given, and sends each edit back through that state's change handlers.
 * Navigation is left to the caller through three callbacks for back, pair code and continue.
 * Continue is enabled only once the URL has non-whitespace text.
 */
package app.torvador.gateway.onboarding.screens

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
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.ui.theme.TorvaDorTheme

/**
 * First card of onboarding step 1. Two visual sections: a primary "manual"
 * block where the user types the server URL + device token directly, and a
 * secondary "or connect an existing account" column with the pair-code
 * entry point.
 */
@Composable
fun ConnectAccountScreen(
    state: OnboardingState,
    onManualContinue: () -> Unit,
    onOpenPairCode: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with it.
    // The scroll keeps the lower buttons reachable on short screens or when the keyboard is open.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onBack is passed straight through, and the button shows a text label rather than an
            // icon.
            IconButton(onClick = onBack) {
                Text(stringResource(R.string.action_back))
            }
            Text(
                text = stringResource(R.string.onboarding_step1_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.connect_account_manual_label),
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(8.dp))

        // The shown text always comes from state.serverUrl, so typing appears only if
        // onServerUrlChange writes the new value back into state. KeyboardType.Uri asks the
        // keyboard for a URL-friendly layout.
        OutlinedTextField(
            value = state.serverUrl,
            onValueChange = state::onServerUrlChange,
            singleLine = true,
            label = { Text(stringResource(R.string.connect_account_server_url_label)) },
            placeholder = { Text(stringResource(R.string.connect_account_server_url_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // A null deviceToken is shown as an empty field. After the user types, the handler
        // receives a String, so clearing the field passes "" rather than null.
        OutlinedTextField(
            value = state.deviceToken ?: "",
            onValueChange = state::onDeviceTokenChange,
            singleLine = true,
            label = { Text(stringResource(R.string.connect_account_token_label)) },
            placeholder = { Text(stringResource(R.string.connect_account_token_hint)) },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(24.dp))

        // Secondary path — pair code.
        Text(
            text = stringResource(R.string.connect_account_other_options),
            style = MaterialTheme.typography.labelLarge,
        )
        // This button only calls onOpenPairCode and does not read the URL or token already typed.
        TextButton(
            onClick = onOpenPairCode,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.connect_account_pair_with_code)) }

        Spacer(Modifier.height(16.dp))

        // isNotBlank rejects both "" and "   ", but " x " passes. The token is not checked, so the
        // user can continue with the token field empty. The value is recomputed on each
        // recomposition as serverUrl changes.
        val canContinue = state.serverUrl.isNotBlank()
        Button(
            onClick = onManualContinue,
            enabled = canContinue,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_continue)) }
    }
}

@Preview(showSystemUi = true)
@Composable
private fun ConnectAccountScreenPreview() {
    TorvaDorTheme { }
}
