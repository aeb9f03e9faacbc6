package app.torvador.gateway.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/**
 * These are fixed composable lambdas, each showing one string resource as button content.
 */
internal val upgradeButtonLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_upgrade)) }

/**
 * Shows the same upgrade label as upgradeButtonLabel.
 */
internal val inactiveDeviceUpgradeLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_upgrade)) }

internal val openDashboardLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_open_dashboard)) }

internal val exploreDocsLabel: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_explore_docs)) }
