package app.valrodex.app.ui.arcam

/**
 * One live-AR target: a route stop, a find, a point or a saved route's start.
 * [belongsToRoute] marks targets that are part of the planned route.
 */
data class ArCamTarget(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val kind: ArCamTargetKind,
    val belongsToRoute: Boolean = false,
)
