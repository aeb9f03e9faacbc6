/*
 * Row-scoped composable content that shows the fixed code "EN".
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Its RowScope receiver fits Row-based slots such as Material3 button content.
 */
@Suppress("ktlint:standard:function-naming")
internal val EnglishLanguageLabel: @Composable RowScope.() -> Unit = { Text("EN") }
