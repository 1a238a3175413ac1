/*
 * Immutable route-progress snapshot for the live tour display. fromExtras turns raw values into
 * one after checking them, and withNextStop derives a copy that carries the next-stop details.
 */
package app.valrodex.app.notifications

/** In-tour status fed into [TourLive]. */
data class TourLiveUpdate(
    val routeName: String,
    val completedStops: Int,
    val totalStops: Int,
    val nearNextStop: Boolean,
    val nextStopName: String? = null,
    val nextStopDistanceMeters: Double? = null,
) {
    /**
     * Returns a copy, and passing null clears the next-stop fields.
     */
    fun withNextStop(
        name: String?,
        distanceMeters: Double?,
    ): TourLiveUpdate =
        copy(
            nextStopName = name,
            nextStopDistanceMeters = distanceMeters,
        )

    companion object {
        fun fromExtras(
            routeName: String?,
            completedStops: Int,
            totalStops: Int,
            nearNextStop: Boolean,
        ): TourLiveUpdate? {
            // Rejects a missing name or any negative count, so completedStops = -1 yields null,
            // while zero counts pass.
            if (routeName == null || totalStops < 0 || completedStops < 0) return null
            return TourLiveUpdate(routeName, completedStops, totalStops, nearNextStop)
        }
    }
}
