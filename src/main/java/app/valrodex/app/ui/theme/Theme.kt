/*
 * Builds three Material 3 color schemes (light mint, near-black dark, warm brown dusk) and a theme
 * composable. The composable maps a UiTheme value to one of those schemes, wraps content in
 * MaterialTheme, and starts the map light clock tick. Colors are fixed constants; nothing here
 * reads the time or the preferences itself.
 */
package app.valrodex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Base palette used only by the light scheme; Ink is the text color on light and mint-soft fills.
 */
private val Ink = Color(0xFF14201C)
private val Mint = Color(0xFF2A9D8F)
/**
 * Pale mint reused as secondary and for every container role in the light scheme.
 */
private val MintSoft = Color(0xFFD7F0EA)
private val Paper = Color(0xFFF7FAF8)
/**
 * Pure white for surfaces, so cards stand slightly above the off-white Paper background.
 */
private val PaperElevated = Color(0xFFFFFFFF)
/**
 * Muted grey-green used for secondary text via onSurfaceVariant.
 */
private val Mist = Color(0xFF5C6F68)

// Jasny — mint
private val LightScheme = lightColorScheme(
    primary = Mint,
    onPrimary = Color.White,
    primaryContainer = MintSoft,
    onPrimaryContainer = Ink,
    secondary = MintSoft,
    onSecondary = Ink,
    secondaryContainer = MintSoft,
    onSecondaryContainer = Ink,
    tertiary = Mint,
    onTertiary = Color.White,
    tertiaryContainer = MintSoft,
    onTertiaryContainer = Ink,
    background = Paper,
    onBackground = Ink,
    surface = PaperElevated,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEEF2F0),
    onSurfaceVariant = Mist,
    surfaceTint = Color.Transparent,
    error = Color(0xFFB3261E),
    onError = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF7FAF8),
    surfaceContainerHighest = Color(0xFFEEF2F0),
    outline = Color(0xFFC5CEC9),
    outlineVariant = Color(0xFFE2E8E5),
)

// Ciemny — prawie czarny
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF6FD3C2),
    onPrimary = Color(0xFF06201B),
    primaryContainer = Color(0xFF1E3A34),
    onPrimaryContainer = Color(0xFFD7F0EA),
    secondary = Color(0xFF2F4A44),
    onSecondary = Color(0xFFD7F0EA),
    secondaryContainer = Color(0xFF243833),
    onSecondaryContainer = Color(0xFFD7F0EA),
    tertiary = Color(0xFF6FD3C2),
    onTertiary = Color(0xFF06201B),
    background = Color(0xFF0E1513),
    onBackground = Color(0xFFE6EFEB),
    surface = Color(0xFF141C1A),
    onSurface = Color(0xFFE6EFEB),
    surfaceVariant = Color(0xFF1D2624),
    onSurfaceVariant = Color(0xFF9FB3AC),
    surfaceTint = Color.Transparent,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    surfaceContainerLowest = Color(0xFF0A100F),
    surfaceContainerLow = Color(0xFF111917),
    surfaceContainer = Color(0xFF141C1A),
    surfaceContainerHigh = Color(0xFF1A2422),
    surfaceContainerHighest = Color(0xFF1D2624),
    outline = Color(0xFF3A4643),
    outlineVariant = Color(0xFF26302E),
)

// Zmrok — ciepła, brązowa tonacja
private val DuskScheme = darkColorScheme(
    primary = Color(0xFF7FD9C8),
    onPrimary = Color(0xFF2A1A10),
    primaryContainer = Color(0xFF4A3327),
    onPrimaryContainer = Color(0xFFF6E7D8),
    secondary = Color(0xFF4A3A32),
    onSecondary = Color(0xFFF3E9E1),
    secondaryContainer = Color(0xFF3A2E28),
    onSecondaryContainer = Color(0xFFF3E9E1),
    tertiary = Color(0xFF7FD9C8),
    onTertiary = Color(0xFF2A1A10),
    background = Color(0xFF1E1917),
    onBackground = Color(0xFFF3E9E1),
    surface = Color(0xFF2A2320),
    onSurface = Color(0xFFF3E9E1),
    surfaceVariant = Color(0xFF332B26),
    onSurfaceVariant = Color(0xFFC2B0A4),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    surfaceContainerLowest = Color(0xFF16120F),
    surfaceContainerLow = Color(0xFF241E1B),
    surfaceContainer = Color(0xFF2A2320),
    surfaceContainerHigh = Color(0xFF352C28),
    surfaceContainerHighest = Color(0xFF3C322B),
    outline = Color(0xFF574840),
    outlineVariant = Color(0xFF3E332D),
)

/**
 * Falls back to DAY when no theme is passed. The caller picks the theme, for example with
 * appUiTheme.
 */
@Composable
fun ValrodexTheme(theme: UiTheme = UiTheme.DAY, content: @Composable () -> Unit) {
    // Every ValrodexTheme in composition starts its own tick loop, and all of them write the one
    // shared MapLightClock.
    MapLightClockTick()

    // The when covers every UiTheme entry with no else branch, so adding an entry will not compile
    // until it gets a scheme here. NIGHT maps to DarkScheme.
    val scheme = when (theme) {
        UiTheme.DAY -> LightScheme
        UiTheme.DUSK -> DuskScheme
        UiTheme.NIGHT -> DarkScheme
    }

    // Only colors are set. Typography and shapes stay at Material 3 defaults, and DuskScheme keeps
    // the library's default surfaceTint and tertiaryContainer because it does not set them.
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
