/*
 * Builds the main screen as a Scaffold with a bottom NavigationBar holding one item per AppTab
 * entry, above a NavHost that starts on the Dashboard tab. The nav graph is built from
 * AppShellNavGraph with a callback that starts RelayForegroundService. The highlighted tab comes
 * from the current back stack entry's route. Because of that, it follows back presses and links
 * between screens, not just taps on the bar. Each tab tap pops back to the start destination and
 * saves state, so switching tabs does not grow the back stack.
 */
package app.torvador.gateway.shell

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.torvador.gateway.relay.RelayForegroundService

/** The main shell: a bottom bar over the tabs, and the screens of [AppShellNavGraph]. */
@Composable
fun AppShell(
    @Suppress("UNUSED_PARAMETER") onOpenOnboarding: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // Keyed on navController, so the graph builder and its service-start callback are created once
    // per controller and not on every recomposition.
    val graph = remember(navController) {
        AppShellNavGraph(navController) {
            val app = context.applicationContext
            // The application context is used, so starting the foreground service does not depend
            // on the activity behind LocalContext.
            ContextCompat.startForegroundService(app, Intent(app, RelayForegroundService::class.java))
        }
    }
    // Read as Compose state, so each navigation recomposes the bar and moves the selected item.
    val current by navController.currentBackStackEntryAsState()
    Scaffold(
        modifier = modifier,
        bottomBar = {
            NavigationBar {
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = current?.destination?.route == tab.route,
                        onClick = {
                            navController.navigate(tab.route) {
                                // saveState keeps the state of the screens popped here, and
                                // restoreState below brings a tab's screens back when it is chosen
                                // again.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                // Tapping the tab that is already shown does not push a second
                                // copy of it.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.labelRes)) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = AppTab.Dashboard.route,
            modifier = Modifier.padding(padding),
            builder = graph,
        )
    }
}
