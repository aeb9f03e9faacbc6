package app.torvador.gateway.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/**
 * These are fixed composable lambdas, each showing one string resource as button content.
 */
internal val lambda_1: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_upgrade)) }

/**
 * Shows the same upgrade label as lambda_1.
 */
internal val lambda_2: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_upgrade)) }

internal val lambda_3: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_open_dashboard)) }

internal val lambda_4: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.dashboard_explore_docs)) }
