package app.valrodex.core.settings

/** App-wide user preferences. */
data class UserSettings(
    val nearbyRoutesEnabled: Boolean = true,
    val nearbyRadiusKm: Int = UserSettingsStore.DEFAULT_RADIUS_KM,
    val travelMode: TravelMode = TravelMode.FOOT,
    val onboardingCompleted: Boolean = false,
    val mapTourCompleted: Boolean = false,
    val sharePosition: Boolean = false,
)
