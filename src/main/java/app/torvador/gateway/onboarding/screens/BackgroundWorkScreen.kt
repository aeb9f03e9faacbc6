/*
 * Onboarding step that shows whether the app is already exempt from battery optimization and, if
 * not, offers a button that opens the system request for that exemption. The exemption is checked
 * on every recomposition through PowerManager, and a missing service counts as not exempt. The
 * screen holds no state, and Continue works whether or not the exemption was granted; moving
 * forward or back is left to the caller's callbacks.
 */
package app.torvador.gateway.onboarding.screens

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.ui.SetupStatusCard
import app.torvador.gateway.ui.SetupStepState

/** Asks to exempt the app from battery optimization so the gateway keeps running. */
@Composable
fun BackgroundWorkScreen(onContinue: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Comparing with true turns a null PowerManager into false, so the card then shows action
    // needed rather than done.
    val unrestricted = context.getSystemService(PowerManager::class.java)
        ?.isIgnoringBatteryOptimizations(context.packageName) == true
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.background_work_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.background_work_intro), style = MaterialTheme.typography.bodyMedium)
        SetupStatusCard(
            title = stringResource(R.string.background_work_card_battery_title),
            detail = stringResource(R.string.background_work_steps_generic),
            state = if (unrestricted) SetupStepState.DONE else SetupStepState.ACTION_NEEDED,
        )
        // Once exempt, the button disappears and the card shows the done state.
        if (!unrestricted) {
            OutlinedButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.background_work_open_settings)) }
        }
        Text(stringResource(R.string.background_work_charger_tip), style = MaterialTheme.typography.bodySmall)
        // Not gated on the exemption: the user can continue while the card still shows action
        // needed.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_continue)) }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.action_back)) }
    }
}
