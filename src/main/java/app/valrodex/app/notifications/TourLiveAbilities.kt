package app.valrodex.app.notifications

/** What the system currently lets us present. Probed by [TourLive], passed in. */
internal data class TourLiveAbilities(
    val notifications: Boolean,
    val locationService: Boolean
)
