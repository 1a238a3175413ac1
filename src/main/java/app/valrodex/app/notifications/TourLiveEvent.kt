package app.valrodex.app.notifications

/** Every input that can change the app-scoped surface. */
internal sealed interface TourLiveEvent {
    /**
     * Each event reaches TourLiveSession.decide through TourLive.dispatch, together with the
     * current abilities.
     */
    data object AppStarted : TourLiveEvent
    data class RouteShown(val update: TourLiveUpdate) : TourLiveEvent
    data object RouteGone : TourLiveEvent
    data object AppClosed : TourLiveEvent
}
