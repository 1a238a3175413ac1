package app.valrodex.app.ui.map.arcore

import app.valrodex.core.model.RouteDto

/**
 * The route data the ARCORE side of the map screen renders: the active run
 * route, the loaded nearby details and the start-loading state.
 *
 * [version] distinguishes successive refreshes of these inputs.
 */
data class ArRouteInputs(
    val runRoute: RouteDto? = null,
    val runNextStopPointId: String? = null,
    val nearbyRoutes: List<RouteDto> = emptyList(),
    val startsState: RouteStartsState = RouteStartsState.LOADING,
    val version: Int = 0,
) {
    companion object {
        /**
         * No run route, no nearby details, starts still LOADING, version 0.
         */
        val EMPTY = ArRouteInputs()
    }
}
