/*
 * Shows gateway health as a coloured light and status rows, combining a health flow from the
 * holder with values the holder reads on demand. Health emissions recompose the screen. A resume
 * counter forces the permission, SIM and power-advice reads to run again whenever the screen comes
 * back. The light is computed from health, the receive-SMS grant, the SIM count and inbound
 * support, and its value selects the headline text. Buttons either navigate through the caller's
 * callbacks or ask the holder to open system settings for the advised vendor.
 */
package app.torvador.gateway.health

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.torvador.gateway.R
import app.torvador.gateway.relay.GatewayHealth

/**
 * Gateway status: the health light, the channel, SIM and permission rows, the last self-check and
 * message, power advice with the battery and autostart settings, and the link to the journal.
 * Permissions, SIMs and power advice are read again on every resume.
 */
@Composable
fun GatewayStatusScreen(
    onBack: () -> Unit,
    onViewJournal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val holder = rememberGatewayStatusStateHolder(LocalContext.current)
    // Collection pauses while the screen's lifecycle is below STARTED, so health updates are
    // applied only while it is visible.
    val health by holder.healthFlow.collectAsStateWithLifecycle()
    // The counter is used only as a remember key; its value is never shown, and bumping it
    // invalidates the keyed remembers below.
    var resumes by remember { mutableIntStateOf(0) }
    // ON_RESUME also fires on first display, so the counter reaches 1 before the user does
    // anything.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    // Keyed on resumes and health, so a health emission re-reads permissions and SIMs too; power
    // advice below is keyed on resumes only.
    val permissions = remember(resumes, health) { holder.livePermissions() }
    val simCount = remember(resumes, health) { holder.liveSimCount() }
    val advice = remember(resumes) { holder.powerAdvice() }
    // With no receive-SMS entry in the list, the permission counts as granted, so a missing row
    // never lowers the light by itself.
    val receiveSmsGranted = permissions.firstOrNull { it.id == GatewayHealth.PERM_RECEIVE_SMS }?.granted ?: true
    val light = gatewayLightOf(health, receiveSmsGranted, simCount, holder.inboundSupported)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
            }
            Text(stringResource(R.string.gateway_status_title), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GatewayLightDot(light)
            Spacer(Modifier.width(8.dp))
            // The when has no else branch, so it must stay exhaustive: any new light value needs
            // its own string here before this compiles.
            Text(
                stringResource(
                    when (light) {
                        GatewayLight.GREEN -> R.string.gateway_status_working
                        GatewayLight.YELLOW -> R.string.gateway_status_limited
                        GatewayLight.RED -> R.string.gateway_status_offline
                    },
                ),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Mirrors health.relayConnected directly; there is no intermediate state between connected
        // and disconnected.
        StatusRow(
            stringResource(R.string.gateway_status_channel),
            stringResource(if (health.relayConnected) R.string.gateway_status_channel_connected else R.string.gateway_status_channel_disconnected),
        )
        // Any count above zero reads as present; zero or a negative count shows the no-SIM text.
        StatusRow(
            stringResource(R.string.gateway_status_sim_title),
            stringResource(if (simCount > 0) R.string.gateway_status_sim_ok else R.string.gateway_status_sim_none),
        )
        // Both timestamps are fetched from the holder on each recomposition, not remembered, then
        // formatted by timeText.
        StatusRow(stringResource(R.string.gateway_status_last_check), timeText(holder.lastSelfCheckAt()))
        StatusRow(stringResource(R.string.gateway_status_last_message), timeText(holder.lastMessageAt()))

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text(stringResource(R.string.gateway_status_permissions), style = MaterialTheme.typography.titleSmall)
        // Any id other than the two named ones is labelled as notifications.
        permissions.forEach { permission ->
            StatusRow(
                stringResource(
                    when (permission.id) {
                        GatewayHealth.PERM_RECEIVE_SMS -> R.string.gateway_status_perm_receive_sms
                        GatewayHealth.PERM_READ_PHONE_STATE -> R.string.gateway_status_perm_phone_state
                        else -> R.string.gateway_status_perm_notifications
                    },
                ),
                stringResource(if (permission.granted) R.string.permissions_state_granted else R.string.permissions_state_not_granted),
            )
        }

        // The whole power section appears only when the advice says to warn; both buttons hand
        // advice.vendor to the holder.
        if (advice.shouldWarn) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(stringResource(R.string.gateway_status_power_warning_title), style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource(R.string.gateway_status_power_warning_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { holder.requestBatteryExemption(advice.vendor) }) {
                    Text(stringResource(R.string.gateway_status_power_button))
                }
                OutlinedButton(onClick = { holder.openAutostartSettings(advice.vendor) }) {
                    Text(stringResource(R.string.gateway_status_autostart_button))
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onViewJournal) { Text(stringResource(R.string.gateway_journal_open)) }
    }
}

@Composable
private fun StatusRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge across the full
    // width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Relative time of [epochMs], or "not started" when it is 0 (never). */
@Composable
private fun timeText(epochMs: Long): String =
    if (epochMs <= 0L) {
        // Negative timestamps land here too, since the check is <= 0.
        stringResource(R.string.gateway_status_not_started)
    } else {
        // MINUTE_IN_MILLIS sets the minimum resolution: a time seconds old reads as zero minutes
        // ago, and older times are shown in minutes, hours or days in the device locale.
        DateUtils.getRelativeTimeSpanString(epochMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    }
