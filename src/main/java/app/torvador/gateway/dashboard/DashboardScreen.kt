/*
 * Renders the main dashboard as one scrolling column of cards, every text, switch position and
 * visibility choice taken from the state object exposed by the remembered holder. Input flows back
 * only through holder methods. The gateway and notification switches and the web links call them
 * directly. The receive-SMS and per-SIM switches launch them in a coroutine tied to this
 * composition. The screen keeps no state of its own, so a toggle only moves once the holder
 * publishes a new state. Two private helpers give every card and switch row the same layout.
 */
package app.torvador.gateway.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import kotlinx.coroutines.launch

/**
 * Greeting, plan, the gateway and receive toggles, one row per active SIM, notification forwarding,
 * links to the web dashboard and docs, and the way to the gateway status screen.
 */
@Composable
fun DashboardScreen(
    onOpenGatewayStatus: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The holder owns all dashboard data; this composable only reads holder.state and forwards
    // user actions to holder methods.
    val holder = rememberDashboardStateHolder(LocalContext.current)
    // The scope belongs to this composition, so coroutines launched from the switch handlers are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Read once here, so every card in this pass renders from the same state object.
    val state = holder.state

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank name, including whitespace only, falls back to the plain greeting instead of
        // formatting an empty name into the string.
        Text(
            text = if (state.userGreetingName.isBlank()) stringResource(R.string.dashboard_hello)
            else stringResource(R.string.dashboard_hello_name, state.userGreetingName),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = state.deviceName.ifBlank { stringResource(R.string.dashboard_device_fallback_name) },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The cards below still render while loading, showing whatever values the current state
        // holds.
        if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        // Only a null message hides this card; any non-null text, even an empty one, shows it.
        state.errorMessage?.let { error ->
            DashboardCard(stringResource(R.string.dashboard_server_problem_title)) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        if (state.hasInactiveDevice) {
            DashboardCard(stringResource(R.string.dashboard_inactive_device_title)) {
                Text(stringResource(R.string.dashboard_inactive_device_description))
                // The inactive-device upgrade goes to the same web dashboard opener as the plan
                // card and the quick actions.
                TextButton(onClick = holder::openWebDashboard, content = inactiveDeviceUpgradeLabel)
            }
        }

        DashboardCard(stringResource(R.string.dashboard_gateway_label)) {
            // The title and the switch both come from state.gatewayEnabled, so the label always
            // matches the switch position.
            SwitchRow(
                title = stringResource(if (state.gatewayEnabled) R.string.dashboard_gateway_on else R.string.dashboard_gateway_off),
                checked = state.gatewayEnabled,
                tag = "gateway",
                onChange = holder::onGatewayEnabledChange,
            )
            // Unlike the gateway switch, this change is launched in the screen's coroutine scope
            // rather than called directly.
            SwitchRow(
                title = stringResource(R.string.dashboard_receive_sms_title),
                subtitle = stringResource(R.string.dashboard_receive_sms_subtitle),
                checked = state.receiveSms,
                tag = "receive_sms",
                onChange = { scope.launch { holder.setReceiveSms(it) } },
            )
        }

        DashboardCard(stringResource(R.string.dashboard_sim_cards)) {
            // Explains why the per-SIM switches below are disabled; it is shown only while the
            // main gateway switch is off.
            if (!state.gatewayEnabled) {
                Text(
                    stringResource(R.string.dashboard_sim_toggles_disabled_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Rows appear in the order the state lists them, and slot indexes are shown one-based,
            // so slot 0 is labelled 1.
            state.simRows.forEach { row ->
                // Rows without a server device have nothing to PATCH.
                val id = row.deviceId
                // Example: gateway on but deviceId null disables both switches of that row, and
                // gateway off disables every row regardless of id.
                val enabled = state.gatewayEnabled && id != null
                Text(
                    text = "${stringResource(R.string.dashboard_sim_row)} ${row.slotIndex + 1} · ${row.carrier}",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.testTag("sim_row_${row.slotIndex}"),
                )
                // The id check inside onChange narrows id to non-null for the holder call; a
                // disabled switch does not fire the callback anyway.
                SwitchRow(
                    title = stringResource(R.string.dashboard_gateway_label),
                    checked = row.gatewayEnabled,
                    enabled = enabled,
                    tag = "sim_gateway_${row.slotIndex}",
                    onChange = { on -> if (id != null) scope.launch { holder.setSimGateway(id, on) } },
                )
                // Same enable rule as the gateway switch above; the slot index in the tag keeps
                // each row's switches distinct in tests.
                SwitchRow(
                    title = stringResource(R.string.dashboard_receive_sms_title),
                    checked = row.forwardReceived,
                    enabled = enabled,
                    tag = "sim_forwarding_${row.slotIndex}",
                    onChange = { on -> if (id != null) scope.launch { holder.setSimForwarding(id, on) } },
                )
            }
        }

        DashboardCard(stringResource(R.string.dashboard_notif_forward_title)) {
            SwitchRow(
                title = stringResource(
                    when {
                        // Order matters: missing access wins, so with access denied and zero apps
                        // the title asks for access, and the app count is checked only once access
                        // is granted.
                        !state.notificationAccessGranted -> R.string.dashboard_notif_forward_need_access
                        // Zero apps gets its own title; any other count falls through to the ready
                        // text.
                        state.notificationAppsCount == 0 -> R.string.dashboard_notif_forward_no_apps
                        else -> R.string.dashboard_notif_forward_ready
                    },
                ),
                checked = state.notificationForwarding,
                tag = "notification_forwarding",
                onChange = holder::onNotificationForwardingChange,
            )
        }

        DashboardCard(stringResource(R.string.dashboard_subscription)) {
            Text(state.plan, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("plan"))
            // The upgrade pitch appears only when the plan text equals exactly "free"; any other
            // value, including different casing, hides it.
            if (state.plan == "free") {
                Text(stringResource(R.string.dashboard_upgrade_description), style = MaterialTheme.typography.bodySmall)
                Button(onClick = holder::openWebDashboard, content = upgradeButtonLabel)
            }
        }

        DashboardCard(stringResource(R.string.dashboard_quick_actions)) {
            OutlinedButton(onClick = holder::openWebDashboard, content = openDashboardLabel)
            OutlinedButton(onClick = holder::openDocs, content = exploreDocsLabel)
            // Navigation to the status screen is left to the caller; the holder is not involved.
            TextButton(onClick = onOpenGatewayStatus) {
                Text(stringResource(R.string.dashboard_gateway_status))
            }
        }
    }
}

/**
 * Every dashboard section uses this card: a full-width card, a title, then the content stacked
 * vertically inside a padded Column.
 */
@Composable
private fun DashboardCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * The switch row used by every toggle on the dashboard; enabled defaults to true, and only the
 * per-SIM rows pass anything else.
 */
@Composable
private fun SwitchRow(
    title: String,
    checked: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text all the width the switch leaves, so switches line up at the
        // right edge whatever the title length.
        Column(modifier = Modifier.weight(1f)) {
            Text(title)
            // With a null subtitle, only the title line is drawn.
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // The test tag sits on the Switch itself, so tests find and toggle the control, not its
        // label.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled, modifier = Modifier.testTag(tag))
    }
}
