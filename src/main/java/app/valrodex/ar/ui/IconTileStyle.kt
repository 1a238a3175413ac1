/*
 * Shared sizes, spacing and colors for round icon buttons and the compass target marker, with a
 * light and a dark palette. Colors are stored as ARGB ints and turned into Compose Color values on
 * demand. colors(), targetRing() and targetRingArgb() choose the palette from one darkTheme flag.
 * The padding helpers offset tiles from the safe-area insets and stack them downward by Step.
 */
package app.valrodex.ar.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.valrodex.ar.compass.ArCompassStyle

/** Wspólne znaki prezentacji przycisków ikonowych. */
object IconTileStyle {

    /**
     * Keeps raw ARGB ints, and each getter below builds a new Color on every read, so Int and
     * Color always match.
     */
    data class Colors(
        val circleArgb: Int,
        val glyphArgb: Int,
        val filledCircleArgb: Int,
        val filledGlyphArgb: Int,
        /** Ramię północne strzałki kompasu. */
        val needleNorthArgb: Int,
        /** Ramię południowe strzałki kompasu. */
        val needleSouthArgb: Int,
    ) {
        val circle: Color get() = Color(circleArgb)
        val glyph: Color get() = Color(glyphArgb)
        val filledCircle: Color get() = Color(filledCircleArgb)
        val filledGlyph: Color get() = Color(filledGlyphArgb)
        val needleNorth: Color get() = Color(needleNorthArgb)
        val needleSouth: Color get() = Color(needleSouthArgb)
    }

    const val TargetRadiusFraction = 0.86f

    val TouchSize = 64.dp
    val CircleSize = 56.dp
    val GlyphSize = 32.dp

    val Spacing = 8.dp
    /**
     * 8 + 64 = 72dp, the distance between the tops of neighbouring tiles in a stack.
     */
    val Step = Spacing + TouchSize
    val EdgeInset = 8.dp

    /** Odsunięcie kółka od krawędzi pola dotyku. */
    val CircleInset = (TouchSize - CircleSize) / 2

    /** Odstęp linii ikony od safe-area (minimum + wcięcie kółka). */
    val VisualEdgeInset = EdgeInset + CircleInset

    const val OffAlpha = 0.42f

    val LightColors = Colors(
        circleArgb = 0xFFFFFFFF.toInt(),
        glyphArgb = 0xFF1E7F72.toInt(),
        filledCircleArgb = 0xFF1E7F72.toInt(),
        filledGlyphArgb = 0xFFFFFFFF.toInt(),
        needleNorthArgb = 0xFF0A4239.toInt(),
        needleSouthArgb = 0xFF1E7F72.toInt(),
    )

    val DarkColors = Colors(
        circleArgb = 0xFF1A2422.toInt(),
        glyphArgb = 0xFF57C4AE.toInt(),
        filledCircleArgb = 0xFF57C4AE.toInt(),
        filledGlyphArgb = 0xFF06201B.toInt(),
        needleNorthArgb = 0xFFFFFFFF.toInt(),
        needleSouthArgb = 0xFF57C4AE.toInt(),
    )

    /**
     * Both palettes share one field layout, so callers can switch theme without changing any other
     * code.
     */
    fun colors(darkTheme: Boolean): Colors = if (darkTheme) DarkColors else LightColors

    /** Kolor glifu jasnego motywu — spójny z [colors]. */
    val GlyphArgb: Int get() = LightColors.glyphArgb

    /** Akcent palety samplera. */
    val PaletteAccentArgb = 0xFF2A9D8F.toInt()

    /** Złoty kolor celu. */
    val TargetGoldArgb = 0xFFE9A825.toInt()
    val TargetGold: Color = Color(TargetGoldArgb)

    /** Pierścień celu. */
    val TargetRingArgb = 0xFF8A5A00.toInt()
    val TargetRing: Color = Color(TargetRingArgb)
    val DarkTargetRingArgb = 0xFFE9C46A.toInt()
    val DarkTargetRing: Color = Color(DarkTargetRingArgb)
    fun targetRing(darkTheme: Boolean): Color = if (darkTheme) DarkTargetRing else TargetRing
    fun targetRingArgb(darkTheme: Boolean): Int =
        if (darkTheme) DarkTargetRingArgb else TargetRingArgb

    val TargetRingWidth = 0.6.dp
    /**
     * Reuses the compass radius, so the button style and the compass draw the same dot size.
     */
    val TargetDotRadius = ArCompassStyle.TARGET_RADIUS

    /**
     * The when has no else branch, so a new TrackingLevel constant will not compile until it gets
     * a label here.
     */
    fun levelLabelPl(level: TrackingLevel): String = when (level) {
        TrackingLevel.Good -> "dobra"
        TrackingLevel.Medium -> "średnia"
        TrackingLevel.Poor -> "słaba"
        TrackingLevel.Pending -> "brak"
    }

    /**
     * Example: safeTop 24dp, index 2 gives 24 + 8 + 2 × 72 = 176dp top, and end is safeEnd + 8dp;
     * index 0 is the top tile.
     */
    fun stackPadding(safeTop: Dp, safeEnd: Dp, index: Int = 0): PaddingValues =
        PaddingValues(
            top = safeTop + EdgeInset + Step * index,
            end = safeEnd + EdgeInset,
        )

    /**
     * Takes no index, so every call gives the same top-start position.
     */
    fun startStackPadding(safeTop: Dp, safeStart: Dp): PaddingValues =
        PaddingValues(
            start = safeStart + EdgeInset,
            top = safeTop + EdgeInset,
        )
}
