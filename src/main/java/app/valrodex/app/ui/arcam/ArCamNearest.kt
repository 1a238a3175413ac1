package app.valrodex.app.ui.arcam

/**
 * The nearest target as the HUD sees it: the target itself, its distance from the user,
 * its absolute bearing, and the [relativeDeg] off the current heading (null when unknown).
 */
data class ArCamNearest(
    val target: ArCamTarget,
    val distanceMeters: Double,
    val bearingDeg: Double,
    val relativeDeg: Double?,
    val behind: Boolean,
    val distanceLabel: String,
)
