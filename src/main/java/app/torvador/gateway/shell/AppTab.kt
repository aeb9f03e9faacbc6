/*
 * Defines the app's three navigation tabs, each pairing a route string with a label string
 * resource and an icon.
 */
package app.torvador.gateway.shell

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import app.torvador.gateway.R

/**
 * The entries are listed in declaration order, with Dashboard first.
 */
internal enum class AppTab(val route: String, @StringRes val labelRes: Int, val icon: ImageVector) {
    Dashboard("dashboard", R.string.nav_dashboard, Icons.Filled.Dashboard),
    Messages("messages", R.string.nav_messages, Icons.AutoMirrored.Filled.Message),
    Settings("settings", R.string.nav_settings, Icons.Filled.Settings),
}
