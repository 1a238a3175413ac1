package app.valrodex.app.ui.map

import android.app.Application
import androidx.lifecycle.ViewModel
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.NearbyUserDto
import app.valrodex.core.settings.UserSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MapHomeViewModel(application: Application) : ViewModel() {
    private val progressRepository = ProgressRepository(application)
    private val locationProvider = DeviceLocationProvider(application)
    private val userSettingsStore = UserSettingsStore(application)
    private var lobbyStopFixes: (() -> Unit)? = null
    private var presenceStopFixes: (() -> Unit)? = null

    private val _nearbyUsers = MutableStateFlow<List<NearbyUserDto>>(emptyList())

    private suspend fun presenceLoop() {
        // NaN marks "no fix yet". The finite check below holds back presence until the first
        // location update arrives.
        var lat = Double.NaN
        var lng = Double.NaN
        // Keeps the last known bearing when a later fix has none.
        var bearingDeg: Double? = null
        while (true) {
            val share = userSettingsStore.current().sharePosition
            // Updates start only once while sharing is on. The non-null stop handle keeps later
            // passes from opening a second subscription.
            if (share && presenceStopFixes == null) {
                presenceStopFixes = locationProvider.startUpdates { loc ->
                    lat = loc.latitude
                    lng = loc.longitude
                    if (loc.hasBearing()) {
                        bearingDeg = loc.bearing.toDouble()
                    }
                }
            } else if (!share && presenceStopFixes != null) {
                // Turning sharing off stops updates, clears the server presence and empties the
                // nearby list.
                presenceStopFixes?.invoke()
                presenceStopFixes = null
                progressRepository.clearPresence()
                if (_nearbyUsers.value.isNotEmpty()) {
                    _nearbyUsers.value = emptyList()
                }
            }

            if (share) {
                if (lat.isFinite() && lng.isFinite()) {
                    progressRepository.sendPresence(
                        lat = lat,
                        lng = lng,
                        bearingDeg = bearingDeg,
                    ).onSuccess { response ->
                        if (!sameNearbyUsers(_nearbyUsers.value, response.users)) {
                            _nearbyUsers.value = response.users
                        }
                    }
                }
            }

            // Settings are read again on each pass, so a sharing change takes effect within about
            // 5 seconds.
            delay(5_000)
        }
    }

    override fun onCleared() {
        presenceStopFixes?.invoke()
        presenceStopFixes = null
        lobbyStopFixes?.invoke()
        lobbyStopFixes = null
        cancelStartupGps()
        // A separate scope lets clearPresence run after this view model is gone, and nothing waits
        // for it.
        CoroutineScope(Dispatchers.IO).launch { progressRepository.clearPresence() }
        super.onCleared()
    }
}
