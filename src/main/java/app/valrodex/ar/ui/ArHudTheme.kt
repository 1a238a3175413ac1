package app.valrodex.ar.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Material theme for the AR HUD: a dark or light scheme chosen by darkTheme,
// with the background color taken from ArHudThemeStyle.
@Composable
fun ArHudTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Same aRGB as the tile circle of the matching palette, so tile circles and the HUD surface
    // share one color.
    val background = Color(ArHudThemeStyle.backgroundArgb(darkTheme))
    // Only background is overridden; every other color role keeps the scheme default.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme(background = background)
        else lightColorScheme(background = background),
        content = content,
    )
}
