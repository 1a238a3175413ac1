package app.valrodex.app.ui.arcam

/**
 * Hint about the route's data state, for the HUD.
 */
enum class ArCamRouteDataHint {
    /** No data hint to show. */
    NONE,

    /** Loading the route data failed. */
    FAILED,

    /** The route data is empty. */
    EMPTY,
}
