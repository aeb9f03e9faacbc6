package app.torvador.gateway.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.torvador.gateway.dashboard.DashboardScreen
import app.torvador.gateway.messages.MessagesScreen

/** Content of the Dashboard route; its status link opens the gateway status screen. */
internal fun dashboardEntry(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DashboardScreen(onOpenGatewayStatus = { navController.navigate("gateway_status") })
}

/** Content of the Messages route; its scheduled badge opens the Scheduled screen. */
internal fun messagesEntry(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MessagesScreen(onOpenScheduled = { navController.navigate("scheduled") })
}

/** The Scheduled screen's back action. */
internal fun scheduledBack(navController: NavHostController): () -> Unit = { navController.popBackStack() }
