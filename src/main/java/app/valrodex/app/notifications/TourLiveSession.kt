package app.valrodex.app.notifications

/**
 * The pure decision behind [TourLive]: how one event moves the [TourLiveState] and which single
 * surface effect realizes the new state with what the system allows right now.
 */
internal object TourLiveSession {

    fun decide(
        state: TourLiveState,
        event: TourLiveEvent,
        abilities: TourLiveAbilities,
        nowMs: Long = System.currentTimeMillis(),
    ): TourLiveDecision = when (event) {
        TourLiveEvent.AppStarted -> show(state.copy(appRunning = true), abilities)
        is TourLiveEvent.RouteShown -> {
            // The timer starts with the route; updates of the same route keep its start.
            val sameRoute = state.route?.routeName == event.update.routeName
            val startedAt = if (sameRoute) state.startedAtMs ?: nowMs else nowMs
            show(state.copy(route = event.update, startedAtMs = startedAt), abilities)
        }
        TourLiveEvent.RouteGone -> {
            val next = state.copy(route = null, startedAtMs = null)
            // Without a route, the running app keeps its own surface; otherwise nothing is left.
            if (next.appRunning) show(next, abilities) else TourLiveDecision(next, TourLiveEffect.Stop)
        }
        // Closing the app ends every surface: no tour notification outlives the app.
        TourLiveEvent.AppClosed -> TourLiveDecision(TourLiveState(), TourLiveEffect.Stop)
    }

    /** The foreground service when it may start, else a plain notification, else nothing. */
    private fun show(state: TourLiveState, abilities: TourLiveAbilities): TourLiveDecision =
        TourLiveDecision(
            state,
            when {
                abilities.locationService -> TourLiveEffect.Foreground
                abilities.notifications -> TourLiveEffect.NotifyOnly
                else -> TourLiveEffect.None
            },
        )
}
