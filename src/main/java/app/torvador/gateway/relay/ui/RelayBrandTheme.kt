/*
 * Builds the light and dark Material 3 color schemes from BrandPalette entries and picks one for a
 * composable subtree. The private aliases at the top feed both schemes, so changing a palette
 * entry reaches every role mapped to it. RelayBrandTheme only chooses which scheme MaterialTheme
 * receives and passes content straight through.
 */
package app.torvador.gateway.relay.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes use these aliases but swap their roles: the light scheme has Amber as primary and
 * AmberLight as inversePrimary, while the dark scheme reverses them.
 */
private val Amber = BrandPalette.Primary
private val AmberDark = BrandPalette.PrimaryDark
private val AmberLight = BrandPalette.PrimaryLight
private val Cream = BrandPalette.Surface
private val OnSurfaceLight = BrandPalette.OnSurface
private val DarkBg = BrandPalette.DarkBg

/**
 * The container roles reuse Amber with alpha: 0.15 for primaryContainer and 0.22 for
 * secondaryContainer. They are therefore translucent over whatever surface lies beneath, not
 * opaque fills.
 */
val torvaDorLightColors = lightColorScheme(
    primary = Amber,
    onPrimary = Color.White,
    primaryContainer = Amber.copy(alpha = 0.15f),
    onPrimaryContainer = AmberDark,
    inversePrimary = AmberLight,
    secondary = AmberDark,
    onSecondary = Color.White,
    secondaryContainer = Amber.copy(alpha = 0.22f),
    onSecondaryContainer = AmberDark,
    tertiary = BrandPalette.Tertiary,
    onTertiary = Color.White,
    tertiaryContainer = BrandPalette.TertiaryContainer,
    onTertiaryContainer = OnSurfaceLight,
    background = Cream,
    onBackground = OnSurfaceLight,
    surface = Cream,
    onSurface = OnSurfaceLight,
    surfaceVariant = BrandPalette.SurfaceVariant,
    onSurfaceVariant = OnSurfaceLight.copy(alpha = 0.7f),
    inverseSurface = OnSurfaceLight,
    inverseOnSurface = Cream,
    outline = BrandPalette.Outline,
    outlineVariant = BrandPalette.OutlineVariant,
    scrim = Color.Black,
    surfaceContainer = BrandPalette.Container,
    surfaceContainerHigh = BrandPalette.ContainerHigh,
    surfaceContainerHighest = BrandPalette.ContainerHighest,
    surfaceContainerLow = BrandPalette.ContainerLow,
    surfaceContainerLowest = BrandPalette.ContainerLowest,
)

/**
 * Dark background and surface both resolve to BrandPalette.DarkBg, one through the alias and one
 * directly, so they stay equal. Text on these fills uses Cream, and OnSurfaceLight on the primary,
 * secondary and tertiary colors.
 */
val torvaDorDarkColors = darkColorScheme(
    primary = AmberLight,
    onPrimary = OnSurfaceLight,
    primaryContainer = AmberDark,
    onPrimaryContainer = Cream,
    inversePrimary = Amber,
    secondary = BrandPalette.DarkSecondary,
    onSecondary = OnSurfaceLight,
    secondaryContainer = AmberDark,
    onSecondaryContainer = Cream,
    tertiary = BrandPalette.DarkTertiary,
    onTertiary = OnSurfaceLight,
    tertiaryContainer = BrandPalette.DarkTertiaryContainer,
    onTertiaryContainer = Cream,
    background = DarkBg,
    onBackground = Cream,
    surface = BrandPalette.DarkBg,
    onSurface = Cream,
    surfaceVariant = BrandPalette.DarkSurfaceVariant,
    onSurfaceVariant = Cream.copy(alpha = 0.7f),
    inverseSurface = Cream,
    inverseOnSurface = OnSurfaceLight,
    outline = BrandPalette.DarkOutline,
    outlineVariant = BrandPalette.DarkOutlineVariant,
    scrim = Color.Black,
    surfaceContainer = BrandPalette.DarkContainer,
    surfaceContainerHigh = BrandPalette.DarkContainerHigh,
    surfaceContainerHighest = BrandPalette.DarkContainerHighest,
    surfaceContainerLow = BrandPalette.DarkContainerLow,
    surfaceContainerLowest = BrandPalette.DarkContainerLowest,
)

/**
 * darkTheme defaults to the system setting read at composition. A caller that passes an explicit
 * value, such as false, fixes the scheme whatever the device mode.
 */
@Composable
fun RelayBrandTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) torvaDorDarkColors else torvaDorLightColors,
        content = content
    )
}
