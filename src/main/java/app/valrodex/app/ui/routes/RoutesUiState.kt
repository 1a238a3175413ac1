package app.valrodex.app.ui.routes

import app.valrodex.core.geo.LatLng
import app.valrodex.core.settings.TravelMode

/**
 * Defaults describe the first screen: still loading, nearby filtering on within 5 km on foot, no
 * location known yet.
 */
data class RoutesUiState(
    val isLoading: Boolean = true,
    val routes: List<NearbyRoute> = emptyList(),
    /** Number of entries fetched before nearby filtering. */
    val totalFetched: Int = 0,
    val nearbyEnabled: Boolean = true,
    val radiusKm: Int = 5,
    val travelMode: TravelMode = TravelMode.FOOT,
    val userLocation: LatLng? = null,
    val locationMissing: Boolean = false,
    /** Override: show all entries regardless of distance. */
    val showingAllOverride: Boolean = false,
    val query: String = "",
    val error: Throwable? = null,
)
