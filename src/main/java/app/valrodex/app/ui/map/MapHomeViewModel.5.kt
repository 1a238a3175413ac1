package app.valrodex.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import app.valrodex.app.ui.coop.CoopLobbyPucks
import app.valrodex.app.ui.coop.CoopTrackRules
import app.valrodex.app.ui.coop.LobbyPuck
import app.valrodex.core.coop.CoopApi
import app.valrodex.core.coop.CoopPositionRequest
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.withAuthRetry
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.network.ValrodexApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class MapHomeViewModel @Inject constructor(
    private val api: ValrodexApi,
    private val coopApi: CoopApi,
    private val locationProvider: DeviceLocationProvider,
    private val authRepository: AuthRepository,
    private val myUserId: String,
) : ViewModel() {

    private var lobbyStopFixes: (() -> Unit)? = null

    // Polls the current co-op lobby; while tracking, sends this device's position
    // and publishes the lobby members as map pucks.
    private suspend fun lobbyLoop() {
        // NaN means no fix has arrived yet; a position is sent only once isValidPosition accepts
        // it.
        var lat = Double.NaN
        var lng = Double.NaN
        var heading: Double? = null
        while (true) {
            // A failed lobby fetch counts as no lobby, which stops location updates and clears the
            // pucks.
            val current = runCatching {
                withAuthRetry(authRepository) { coopApi.myLobby() }.lobby
            }.getOrNull()
            if (current == null || !CoopTrackRules.isTracking(current.status, current.isMember)) {
                lobbyStopFixes?.invoke()
                lobbyStopFixes = null
                if (_lobbyPucks.value.isNotEmpty()) _lobbyPucks.value = emptyList()
                delay(MAP_LOBBY_POLL_IDLE_MS)
                continue
            }
            // Location updates start once per tracking session, and the returned stopper is kept
            // so they can be ended when tracking stops.
            if (lobbyStopFixes == null) {
                lobbyStopFixes = locationProvider.startUpdates { loc ->
                    lat = loc.latitude
                    lng = loc.longitude
                    // A fix without a bearing keeps the last known heading.
                    if (loc.hasBearing()) heading = loc.bearing.toDouble()
                }
            }
            val code = current.code
            if (CoopTrackRules.isValidPosition(lat, lng)) {
                // A failed send is ignored, and the lobby is still refreshed.
                runCatching {
                    withAuthRetry(authRepository) {
                        coopApi.sendPosition(code, CoopPositionRequest(lat, lng, heading))
                    }
                }
            }
            val refreshed = runCatching {
                withAuthRetry(authRepository) { coopApi.lobby(code) }.lobby
            }.getOrNull()
            // If the refresh fails, pucks are built from the lobby fetched at the top of this
            // pass, so members stay on the map.
            val fresh = CoopLobbyPucks.from(refreshed ?: current, myUserId)
            publishLobbyPucks(fresh)
            delay(MAP_LOBBY_POLL_MS)
        }
    }

    private fun publishLobbyPucks(pucks: List<LobbyPuck>) {
        if (_lobbyPucks.value != pucks) {
            _lobbyPucks.value = pucks
        }
    }

    private val _lobbyPucks = MutableStateFlow<List<LobbyPuck>>(emptyList())

    private val _stats = MutableStateFlow<UserStatsDto?>(null)
    val stats: StateFlow<UserStatsDto?> =
        _stats.asStateFlow()

    var selectedPoint: PointDto? by mutableStateOf(null)
        private set

    var selectedRoute: RouteDto? by mutableStateOf(null)
        private set

    var showRouteSheet: Boolean by mutableStateOf(false)
        private set

    companion object {
        private const val MAP_LOBBY_POLL_MS = 5_000L
        /**
         * While not tracking, the lobby is polled three times less often.
         */
        private const val MAP_LOBBY_POLL_IDLE_MS = 15_000L
    }
}
