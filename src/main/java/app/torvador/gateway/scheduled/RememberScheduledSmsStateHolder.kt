/*
 * Creates the state holder once per composition from the application context.
 */
package app.torvador.gateway.scheduled

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Remembers a [ScheduledSmsStateHolder], keyed on the application context.
 */
@Composable
fun rememberScheduledSmsStateHolder(context: Context): ScheduledSmsStateHolder {
    val appContext = context.applicationContext
    // Keying on the application context means recomposition reuses the same holder, and no
    // Activity is held by it.
    return remember(appContext) { ScheduledSmsStateHolder(appContext) }
}
