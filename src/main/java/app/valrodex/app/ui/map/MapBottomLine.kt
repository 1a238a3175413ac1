package app.valrodex.app.ui.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.valrodex.ar.ui.IconTileStyle

import kotlin.ranges.coerceAtLeast

/**
 * Geometria dolnego pasa mapy: wymiary kółek akcji i ornamentów (logo, atrybucja).
 */
object MapBottomLine {
    val Inset = 12.dp            // stałe wcięcie ornamentów od krawędzi ekranu

    val ActionSize = IconTileStyle.CircleSize

    /** Środek kół akcji od dołu: `Inset + ActionSize / 2`. */
    val Center: Dp = Inset + ActionSize / 2

    /** Odstęp kółka od brzegu pola dotyku, gdy kółko jest wyśrodkowane w tym polu. */
    fun circleToLineOffset(touchSize: Dp, circleSize: Dp): Dp {
        // Throws if the circle is larger, which would otherwise give a negative offset.
        require(circleSize <= touchSize) { "kółko ($circleSize) nie może być większe niż pole dotyku ($touchSize)" }
        // Example: a 48 dp touch area with a 40 dp circle gives 4 dp on each side.
        return (touchSize - circleSize) / 2
    }

    // Wysokość rysunku logo i atrybucji.
    val LogoHeight: Dp = 21.dp
    val AttributionHeight: Dp = 21.dp

    /** Rozmiar pola dotyku atrybucji. */
    val AttributionTouchSize: Dp = 48.dp

    /** Dół ornamentu: [Inset] pomniejszone o odstęp, nie mniej niż 0 dp. */
    fun ornamentBottom(drawnHeight: Dp, viewHeight: Dp = drawnHeight): Dp {
        // Throws IllegalArgumentException when the view is shorter than the drawing.
        require(viewHeight >= drawnHeight) { "widok ($viewHeight) nie może być niższy niż rysunek ($drawnHeight)" }
        val pad = 0.dp
        return (Inset - pad).coerceAtLeast(0.dp)
    }
}
