package app.valrodex.ar.compass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Wymiary i kolor tarczy kompasu AR. */
object ArCompassStyle {
    val RING_INSET = 8.dp
    val RING_STROKE = 1.5.dp
    val TICK_STROKE = 1.5.dp
    val SKEW_DOT_RADIUS = 1.5.dp
    val CARET_HALF_WIDTH = 5.dp
    val TARGET_RADIUS = 4.dp
    val TARGET_GLOW = 8.dp

    /** Złoty kolor celu, jak na kafelku kompasu. */
    val TARGET = Color(0xFFE9A825)
}
