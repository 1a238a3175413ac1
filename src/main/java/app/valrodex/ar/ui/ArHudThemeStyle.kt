package app.valrodex.ar.ui

/**
 * Surface colors for the HUD theme. [ArHudTheme] reads these.
 */
object ArHudThemeStyle {
    /** Surface background, aRGB: the tile circle color of the matching [IconTileStyle] palette. */
    fun backgroundArgb(darkTheme: Boolean): Int = IconTileStyle.colors(darkTheme).circleArgb

    /** Whether the HUD background is dark; follows the theme setting. */
    fun isDarkBackground(darkTheme: Boolean): Boolean = darkTheme
}
