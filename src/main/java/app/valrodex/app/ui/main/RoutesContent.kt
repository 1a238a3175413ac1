/*
 * Builds the routes tab. It gets a RoutesViewModel from the container's routes and auth
 * repositories, the settings store and the location provider. It remembers two callbacks, one that
 * opens the account settings screen and one that shows a route on the map. It then renders
 * RoutesScreen with the debug menu turned off and the given logout callback.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.routes.RoutesScreen
import app.valrodex.app.ui.routes.RoutesViewModel
import app.valrodex.core.AppContainer

internal class RoutesContent(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val onRequestOpenRoute: (String) -> Unit,
    private val onLogout: () -> Unit,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val routesViewModel: RoutesViewModel = viewModel(
            factory = RoutesViewModel.factory(
                routesRepository = container.routesRepository,
                authRepository = container.authRepository,
                userSettingsStore = container.userSettingsStore,
                locationProvider = container.locationProvider,
            ),
        )
        // Keyed on the controller, so RoutesScreen gets the same callback on each recomposition
        // until the controller changes.
        val onOpenSettings = remember(tabNavController) {
            val onOpenSettings: () -> Unit = {
                tabNavController.navigate("main/account/settings") {
                    // If settings is already the top entry, navigating again reuses that entry
                    // instead of stacking a duplicate.
                    launchSingleTop = true
                }
            }
            onOpenSettings
        }
        // Both captured values are keys, so if either one changes the lambda is rebuilt and never
        // calls an old callback or controller.
        val onOpenRouteOnMap = remember(onRequestOpenRoute, tabNavController) {
            val onOpenRouteOnMap: (String) -> Unit = { routeId ->
                openRouteOnMap(onRequestOpenRoute, tabNavController, routeId)
            }
            onOpenRouteOnMap
        }
        RoutesScreen(viewModel = routesViewModel, null, onOpenSettings = onOpenSettings, onOpenRouteOnMap = onOpenRouteOnMap, showDebugMenu = false,
            onLogout = onLogout)
    }
}
