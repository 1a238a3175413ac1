package app.valrodex.app.ui.map

/**
 * One frame's first-person camera pose. `bearingDeg` is the heading the view is facing.
 */
data class FpsCamera(
    val lng: Double,
    val lat: Double,
    val zoom: Double,
    val pitch: Double,
    val bearingDeg: Double,
)
