package app.valrodex.core

import android.app.Application
import android.content.Context
import app.valrodex.app.ui.map.PolandMaskCache
import app.valrodex.core.auth.TokenStore
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.crash.CrashReportRepository
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.BadgesRepository
import app.valrodex.core.data.PacksRepository
import app.valrodex.core.data.PointsRepository
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.data.RoutesRepository
import app.valrodex.core.data.RoutingRepository
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.network.ApiClientFactory
import app.valrodex.core.network.OAuthApiFactory
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.notifications.NotificationStore
import app.valrodex.core.packs.LocalPackContent
import app.valrodex.core.packs.PackDownloader
import app.valrodex.core.packs.PackStore
import app.valrodex.core.progress.ActivityOutbox
import app.valrodex.core.progress.ProgressLocalStore
import app.valrodex.core.settings.UserSettingsStore
import app.valrodex.core.texts.TextsRepository
import app.valrodex.puck3d.PuckGlbCache

/**
 * Builds every repository, store and client once per process, from the one API root of
 * [ServerConfig]. Screens read what they need from here.
 */
class AppContainer(application: Application, crashReportStore: CrashReportStore) {
    private val context: Context = application.applicationContext

    val apiRoot: String = ServerConfig.apiRoot
    val tokenStore = TokenStore(context)
    val api: ValrodexApi = ApiClientFactory.create(tokenStore, apiRoot)
    val authRepository = AuthRepository(api, tokenStore, OAuthApiFactory.create(tokenStore, apiRoot))

    private val packStore = PackStore(context)
    private val localPack = LocalPackContent(packStore)

    val pointsRepository = PointsRepository(api, authRepository, localPack)
    val routesRepository = RoutesRepository(api, authRepository, localPack)
    val routingRepository = RoutingRepository(api, authRepository)
    val progressRepository = ProgressRepository(api, authRepository, ActivityOutbox(context), ProgressLocalStore(context), localPack)
    val badgesRepository = BadgesRepository(api, authRepository)
    val packsRepository = PacksRepository(api, authRepository, packStore, PackDownloader(store = packStore))
    val crashReportRepository = CrashReportRepository(api, tokenStore, crashReportStore)
    val textsRepository = TextsRepository(api)
    val characterStore = CharacterStore(context)
    val userSettingsStore = UserSettingsStore(context)
    val notificationStore = NotificationStore(context)
    val locationProvider = DeviceLocationProvider(context)
    val mapPrewarmer = MapPrewarmer(context)
    val puckModelRepository = PuckModelRepository(context)

    /** Reads the map's country mask before the first map frame asks for it. */
    class MapPrewarmer(private val context: Context) {
        fun prewarm() {
            PolandMaskCache.json(context)
        }
    }

    /** Builds the default character puck model in the background, so the map's first puck is ready. */
    class PuckModelRepository(private val context: Context) {
        fun warmCatalog() {
            PuckGlbCache.warm(context, CharacterAppearance.default)
        }
    }
}
