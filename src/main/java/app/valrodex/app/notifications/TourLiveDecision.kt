package app.valrodex.app.notifications

/** The next state and the one effect that realizes it. */
internal data class TourLiveDecision(
    val state: TourLiveState,
    val effect: TourLiveEffect
)
