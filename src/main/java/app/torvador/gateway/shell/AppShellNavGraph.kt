/*
 * Registers six navigation destinations on a NavGraphBuilder, three keyed by AppTab routes and
 * three by literal route strings. Most handlers act on the shared NavHostController, either by
 * popping its back stack or by passing it to entry builders. The settings destination disconnects
 * its state holder before invoking the caller's reconnect callback.
 */
package app.torvador.gateway.shell

import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.torvador.gateway.health.GatewayStatusScreen
import app.torvador.gateway.journal.GatewayJournalScreen
import app.torvador.gateway.relay.ui.RelaySettingsScreen
import app.torvador.gateway.relay.ui.rememberRelaySettingsStateHolder
import app.torvador.gateway.scheduled.ScheduledMessagesScreen

/**
 * Because it implements the function type, an instance can be passed wherever a (NavGraphBuilder)
 * -> Unit graph builder is expected.
 */
class AppShellNavGraph(
    private val navController: NavHostController,
    private val onReconnect: () -> Unit,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder) {
        navHost.composable(route = AppTab.Dashboard.route, content = dashboardEntry(navController))
        navHost.composable(route = AppTab.Messages.route, content = messagesEntry(navController))

        navHost.composable("scheduled") {
            ScheduledMessagesScreen(onBack = scheduledBack(navController))
        }

        // The status screen links on to the journal.
        navHost.composable("gateway_status") {
            GatewayStatusScreen(
                onBack = { navController.popBackStack() },
                onViewJournal = { navController.navigate("gateway_journal") },
            )
        }
        // This route string must match the one navigated to from the status screen, otherwise that
        // navigate call fails at runtime.
        navHost.composable("gateway_journal") {
            // popBackStack returns false when nothing remains to pop; the result is ignored.
            GatewayJournalScreen(onBack = { navController.popBackStack() })
        }

        // Settings: the relay settings screen, backed by a state holder on the application context.
        navHost.composable(route = AppTab.Settings.route) {
            // The holder is given the application context, never the Activity context from
            // LocalContext.
            val viewModel = rememberRelaySettingsStateHolder(LocalContext.current.applicationContext)
            RelaySettingsScreen(
                viewModel = viewModel,
                onSaveAndReconnect = {
                    // Drop the current relay connection before reconnecting.
                    viewModel.disconnect()
                    onReconnect()
                },
            )
        }
    }
}
