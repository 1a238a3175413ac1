package app.valrodex.app.ui.arcam

/** The kind of a live AR target. */
enum class ArCamTargetKind {
    /** The next stop the player should travel to. */
    NEXT_STOP,

    /** Another not yet completed stop from the route. */
    ROUTE_STOP,

    /** A collectible object. */
    FIND,

    /**
     * buildArCamTargets never assigns this kind.
     */
    POINT,

    /** The start of a saved route. */
    ROUTE_START,
}
