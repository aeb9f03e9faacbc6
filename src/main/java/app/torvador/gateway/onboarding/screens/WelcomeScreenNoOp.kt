/*
 * Composable that shows WelcomeScreen with an empty trailing lambda, so that lambda does nothing.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal val WelcomeScreenNoOp: @Composable () -> Unit = { WelcomeScreen {} }
