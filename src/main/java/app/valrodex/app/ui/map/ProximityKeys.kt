/*
 * Bundles nullable route, run, stop position and point identifiers into one value-compared data
 * class.
 */
package app.valrodex.app.ui.map

data class ProximityKeys(
    val routeId: String?,
    val runId: String?,
    val currentStopPosition: Int?,
    val pointId: String?
)
