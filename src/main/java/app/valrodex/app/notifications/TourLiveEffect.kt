package app.valrodex.app.notifications

/** What the Android layer must do for one decision. */
internal sealed interface TourLiveEffect {
    /**
     * Exactly one effect per decision. None leaves any current surface untouched.
     */
    data object None : TourLiveEffect
    data object Foreground : TourLiveEffect
    data object NotifyOnly : TourLiveEffect
    data object Stop : TourLiveEffect
}
