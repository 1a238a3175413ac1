/*
 * Snapshot of the app-running flag, optional route progress and start time.
 */
package app.valrodex.app.notifications

data class TourLiveState(
    val appRunning: Boolean = false,
    val route: TourLiveUpdate? = null,
    val startedAtMs: Long? = null,
) {
    /**
     * ROUTE exactly when a route update is present, otherwise APP.
     */
    val mode: TourLiveMode
        get() = if (route == null) TourLiveMode.APP else TourLiveMode.ROUTE
}
