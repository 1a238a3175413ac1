package app.valrodex.app.ui.routes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.RouteDto
import app.valrodex.core.settings.UserSettings
import app.valrodex.core.settings.UserSettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the full route list plus the derived view state. Nearby/query interact as follows:
 * with a query entered it searches ALL routes; with the query cleared it applies the nearby
 * filter (when on); and while nearby is on, [showAllTemporarily] reverts to the full list for
 * this session without changing the nearby setting.
 */
class RoutesViewModel(
    private val routesRepository: RoutesRepository,
    private val authRepository: AuthRepository,
    private val userSettingsStore: UserSettingsStore,
    private val locationProvider: DeviceLocationProvider,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RoutesUiState())
    val uiState: StateFlow<RoutesUiState> = _uiState.asStateFlow()

    /**
     * Keeps the upstream active for 5 s after the last subscriber leaves and starts from the
     * current session value.
     */
    val session: StateFlow<SessionSnapshot?> = authRepository.session.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), authRepository.session.value,
    )

    private var allRoutes: List<RouteDto> = emptyList()

    /** In-session "Show all" override; reset when the settings change or the radius is set. */
    private var showingAllOverride = false

    init {
        viewModelScope.launch {
            // Every settings emission clears the Show-all override before re-filtering.
            userSettingsStore.settings.collect { showingAllOverride = false; recompute(it, _uiState.value.userLocation) }
        }
        refresh()
    }

    /** Loads the route list. */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // The location is read only here; other recomputes reuse the last stored userLocation.
            val location = locationProvider.lastKnown()
            routesRepository.listRoutes()
                .onSuccess { routes ->
                    allRoutes = routes
                    recompute(userSettingsStore.current(), location)
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e) } }
        }
    }

    /** "Show all" footer action: temporarily list everything for this session. */
    fun showAllTemporarily() {
        showingAllOverride = true
        recompute(userSettingsStore.current(), _uiState.value.userLocation)
    }

    /** Changing the radius re-applies the cap; the user is no longer in Show-all mode. */
    fun setRadiusKm(km: Int) {
        // Cleared before the settings write, so any settings emission and the recompute below both
        // see nearby mode.
        showingAllOverride = false
        userSettingsStore.setNearbyRadiusKm(km)
        recompute(userSettingsStore.current(), _uiState.value.userLocation)
    }

    fun setQuery(text: String) {
        // Identical text returns early and skips a recompute.
        if (_uiState.value.query == text) return
        _uiState.update { it.copy(query = text) }
        recompute(userSettingsStore.current(), _uiState.value.userLocation)
    }

    private fun recompute(settings: UserSettings, location: LatLng?) {
        // The query is read from state, so setQuery must store the new text before calling
        // recompute.
        val query = _uiState.value.query
        // Routes without a distance get Double.MAX_VALUE, so they sort after every located route;
        // the sort is stable, so ties keep repository order.
        val byDistance = compareBy<NearbyRoute> { it.distanceMeters ?: Double.MAX_VALUE }
        val withDistance = allRoutes.map { dto ->
            val start = dto.startPoint()
            // The distance is null when either the device location or the route's start point is
            // unknown.
            NearbyRoute(dto, location?.takeIf { start != null }?.let { Geo.distanceMeters(it, start!!) })
        }

        val visible = when {
            // A non-empty query searches ALL routes, the nearby filter is bypassed.
            query.isNotBlank() ->
                withDistance.filter { RoutesFormat.matches(it.route, query) }.sortedWith(byDistance)
            // Nearby filter on and not temporarily showing all: only routes within the cap,
            // nothing without a known location.
            settings.nearbyRoutesEnabled && !showingAllOverride -> {
                if (location == null) {
                    emptyList()
                } else {
                    // Converts km to meters for an inclusive bound, e.g. 5 km gives 5000.0, so a
                    // route exactly 5000 m away is kept.
                    val cap = settings.nearbyRadiusKm * 1000.0
                    withDistance.filter { it.distanceMeters != null && it.distanceMeters <= cap }.sortedWith(byDistance)
                }
            }
            // Otherwise (nearby off, or showing all) the full list, distance-annotated for display.
            else -> withDistance.sortedWith(byDistance)
        }

        _uiState.update {
            it.copy(
                isLoading = false,
                error = null,
                routes = visible,
                totalFetched = allRoutes.size,
                nearbyEnabled = settings.nearbyRoutesEnabled && !showingAllOverride,
                radiusKm = settings.nearbyRadiusKm,
                travelMode = settings.travelMode,
                userLocation = location,
                locationMissing = settings.nearbyRoutesEnabled && !showingAllOverride && location == null,
                showingAllOverride = showingAllOverride,
                query = query,
            )
        }
    }

    fun logout(onDone: () -> Unit) {
        // onDone runs only after logout returns.
        viewModelScope.launch { authRepository.logout(); onDone() }
    }

    companion object {
        fun factory(
            routesRepository: RoutesRepository,
            authRepository: AuthRepository,
            userSettingsStore: UserSettingsStore,
            locationProvider: DeviceLocationProvider,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Always builds a RoutesViewModel, whatever modelClass asks for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RoutesViewModel(routesRepository, authRepository, userSettingsStore, locationProvider) as T
        }
    }
}

private fun RouteDto.startPoint(): LatLng? {
    // Local copies let the null checks smart-cast to non-null values.
    val startLat = startLat
    val startLng = startLng
    return if (startLat != null && startLng != null) LatLng(startLat, startLng) else null
}
