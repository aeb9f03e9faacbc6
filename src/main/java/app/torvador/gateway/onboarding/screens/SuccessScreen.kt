/*
 * Confirms pairing, marks onboarding complete with the stored device id, and shows the device name
 * and id. The id is read once from DeviceTokenStore, and completion runs in an effect keyed on
 * that id, so recomposition does not repeat it.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.relay.DeviceTokenStore

/** Last step: marks onboarding complete (the flag RootGate reads) and opens the app. */
@Composable
fun SuccessScreen(state: OnboardingState, onDismiss: () -> Unit, onOpenApp: () -> Unit) {
    val context = LocalContext.current
    // remember without keys reads the store once while this screen stays composed; a missing id
    // becomes an empty string.
    val deviceId = remember { DeviceTokenStore(context.applicationContext).deviceId().orEmpty() }
    // Runs on entry and again only if deviceId changes; an empty id still completes onboarding.
    LaunchedEffect(deviceId) { state.completeOnboarding(deviceId) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.success_paired_title), style = MaterialTheme.typography.headlineSmall)
        Text("${stringResource(R.string.success_device_name_label)}: ${state.deviceModel}")
        Text(stringResource(R.string.success_device_name_hint), style = MaterialTheme.typography.bodySmall)
        // A blank id hides this line rather than printing an empty label.
        if (deviceId.isNotBlank()) Text("${stringResource(R.string.success_device_id_label)}: $deviceId")
        Text(stringResource(R.string.success_forward_hint), style = MaterialTheme.typography.bodySmall)
        Button(onClick = onOpenApp, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.success_open_torvador)) }
    }
}
