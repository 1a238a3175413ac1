package app.valrodex.app.ui.map

/** A smoothed puck state ready to render: where to draw it, which way it faces, and how it moves. */
data class PuckState(
    val lng: Double,
    val lat: Double,
    val headingDeg: Float,
    val walking: Boolean,
    val speedMps: Double,
)
