package app.valrodex.app.ui.map

import app.valrodex.core.coop.CoopApi
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.settings.UserSettingsStore

/**
 * Passes the same dependencies, in constructor order, to every MapHomeViewModel it creates;
 * myUserId stays fixed for the factory's lifetime.
 */
class MapHomeViewModelFactory(
    private val pointsRepository: PointsRepository,
    private val routesRepository: RoutesRepository,
    private val routingRepository: RoutingRepository,
    private val progressRepository: ProgressRepository,
    private val locationProvider: DeviceLocationProvider,
    private val userSettingsStore: UserSettingsStore,
    private val coopApi: CoopApi,
    private val authRepository: AuthRepository,
    private val myUserId: String,
    private val api: app.valrodex.core.network.ValrodexApi,
    private val arAvailability: () -> Boolean,
) : androidx.lifecycle.ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a MapHomeViewModel is always returned; any other requested class
     * fails at the unchecked cast's use.
     */
    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: java.lang.Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MapHomeViewModel(
            pointsRepository,
            routesRepository,
            routingRepository,
            progressRepository,
            locationProvider,
            userSettingsStore,
            coopApi,
            authRepository,
            myUserId,
            api,
            arAvailability,
        ) as T
    }
}
