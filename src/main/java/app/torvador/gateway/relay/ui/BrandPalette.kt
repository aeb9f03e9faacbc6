package app.torvador.gateway.relay.ui

import androidx.compose.ui.graphics.Color

/** Amber and cream brand colors (see res/values/colors.xml) that RelayBrandTheme names. */
object BrandPalette {
    val Primary = Color(0xFFFFB300)
    val PrimaryDark = Color(0xFFC68400)
    val PrimaryLight = Color(0xFFFFE54C)
    val Surface = Color(0xFFFFF8E7)
    val OnSurface = Color(0xFF2B2118)
    val Tertiary = Color(0xFF7A5900)
    val TertiaryContainer = Color(0xFFFFDF9E)
    val SurfaceVariant = Color(0xFFF3E6C8)
    val Outline = Color(0xFF857459)
    val OutlineVariant = Color(0xFFD8C6A4)
    val Container = Color(0xFFFAEFD6)
    val ContainerHigh = Color(0xFFF5E9CE)
    val ContainerHighest = Color(0xFFEFE3C8)
    val ContainerLow = Color(0xFFFCF3DE)
    val ContainerLowest = Color(0xFFFFFFFF)
    val DarkBg = Color(0xFF1E1A14)
    val DarkSecondary = Color(0xFFE0C38C)
    val DarkTertiary = Color(0xFFF2C14E)
    val DarkTertiaryContainer = Color(0xFF5C4300)
    val DarkSurfaceVariant = Color(0xFF4E4539)
    val DarkOutline = Color(0xFF9F8E72)
    val DarkOutlineVariant = Color(0xFF4E4539)
    val DarkContainer = Color(0xFF2A241C)
    val DarkContainerHigh = Color(0xFF352E25)
    val DarkContainerHighest = Color(0xFF40382E)
    val DarkContainerLow = Color(0xFF241F18)
    val DarkContainerLowest = Color(0xFF17130E)
}
