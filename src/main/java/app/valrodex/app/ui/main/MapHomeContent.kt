/*
 * Collects the points, routes, routing and progress repositories, the location provider, the
 * settings store, the auth repository and the API from the container. It adds a remembered co-op
 * client and an AR availability check, and passes all of them to MapHomeViewModel's factory. The
 * view model, the character and the pending requests then go to MapHomeScreen. Every move out of
 * the screen, whether to edit the character or to open the profile, goes through tabNavController.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import app.valrodex.app.ui.map.MapHomeScreen
import app.valrodex.app.ui.map.MapHomeViewModel
import app.valrodex.ar.createDefaultArExperience
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.coop.CoopApiFactory
import app.valrodex.core.model.PlayerCharacter

/**
 * Composes the map tab. The pending ids and their consumed callbacks are passed straight to
 * MapHomeScreen; its character sheet opens the account tab's character and profile screens.
 */
internal class MapHomeContent(
    private val container: AppContainer,
    private val session: SessionSnapshot,
    private val character: PlayerCharacter,
    private val pendingOpenRouteId: String?,
    private val onPendingOpenRouteConsumed: () -> Unit,
    private val pendingFocusBotCode: String?,
    private val onPendingFocusBotConsumed: () -> Unit,
    private val pendingFocusPointId: String?,
    private val onPendingFocusPointConsumed: () -> Unit,
    private val tabNavController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This client is separate from the one in CoopContent. With no keys, it lives as long as
        // this content stays in composition.
        val coopApi = remember { CoopApiFactory.create(container.tokenStore, container.apiRoot) }
        val appContext = LocalContext.current
        val pointsRepository = container.pointsRepository
        val routesRepository = container.routesRepository
        val routingRepository = container.routingRepository
        val progressRepository = container.progressRepository
        val locationProvider = container.locationProvider
        val userSettingsStore = container.userSettingsStore
        val authRepository = container.authRepository
        val userId = session.userId
        val valrodexApi = container.api

        // The view model gets a function, not a stored answer. Each call builds a fresh default AR
        // experience and asks it about availability on the current context, and the key makes a
        // new lambda when the context changes.
        val isArAvailable = remember(appContext) {
            val isArAvailable: () -> Boolean = { createDefaultArExperience().isAvailable(appContext) }
            isArAvailable
        }

        // The factory is used only when no MapHomeViewModel exists yet in the current owner. So
        // myUserId and the other dependencies stay fixed at the values from that first creation.
        val mapHomeViewModel: MapHomeViewModel = viewModel(
            factory = MapHomeViewModel.factory(
                pointsRepository = pointsRepository,
                routesRepository = routesRepository,
                routingRepository = routingRepository,
                progressRepository = progressRepository,
                locationProvider = locationProvider,
                userSettingsStore = userSettingsStore,
                coopApi = coopApi,
                authRepository = authRepository,
                myUserId = userId,
                api = valrodexApi,
                arAvailability = isArAvailable,
            ),
        )
        // settingsStore is the same store given to the view model as userSettingsStore.
        // onEditCharacter navigates with no options, so the character screen is pushed on top of
        // the current back stack.
        MapHomeScreen(
            viewModel = mapHomeViewModel,
            settingsStore = container.userSettingsStore,
            characterAppearance = character.appearance,
            pendingOpenRouteId = pendingOpenRouteId,
            onPendingOpenRouteConsumed = onPendingOpenRouteConsumed,
            pendingFocusBotCode = pendingFocusBotCode,
            onPendingFocusBotConsumed = onPendingFocusBotConsumed,
            pendingFocusPointId = pendingFocusPointId,
            onPendingFocusPointConsumed = onPendingFocusPointConsumed,
            character = character,
            onEditCharacter = { tabNavController.navigate("main/account/character") },
            // Opened as goTab opens a tab (popping up to the map, its state saved): else a later goTab
            // to the map (its tab, the profile's active route) would save the profile under the map's
            // own id and restore it there, and the profile would stay on screen.
            onOpenProfile = {
                tabNavController.navigate("main/account/profile") {
                    // popUpTo is not inclusive here, so the start destination stays. Entries above
                    // it are removed with their state saved, so a later navigation with
                    // restoreState can bring them back.
                    popUpTo(tabNavController.graph.findStartDestination().id) { saveState = true }
                }
            },
        )
    }
}
