/*
 * Wraps content in a MaterialTheme whose colours come from app resources. A dark scheme is used
 * when the system is in dark mode and a light one otherwise.
 */
package app.torvador.gateway.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import app.torvador.gateway.R

/** The app's material3 theme; its palette comes from the colour resources in colors.xml. */
@Composable
fun TorvaDorTheme(content: @Composable () -> Unit) {
    val amber = colorResource(R.color.torvador_amber)
    val amberDark = colorResource(R.color.torvador_amber_dark)
    val cream = colorResource(R.color.torvador_cream)
    // The dark scheme uses amber as primary with black text on it, while the light scheme swaps
    // amber and amber_dark. Roles not passed here keep the Material3 default colours.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = amber, onPrimary = Color.Black, secondary = amberDark)
    } else {
        lightColorScheme(
            primary = amberDark,
            onPrimary = Color.White,
            primaryContainer = colorResource(R.color.seed),
            secondary = amber,
            background = colorResource(R.color.window_background),
            surface = cream,
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
