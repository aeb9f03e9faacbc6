/*
 * Row-scoped composable label whose text comes from the welcome_cta string resource.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/**
 * stringResource resolves against the current configuration, so the text follows the active
 * locale.
 */
@Suppress("ktlint:standard:function-naming")
internal val GetStartedLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.welcome_cta)) }
