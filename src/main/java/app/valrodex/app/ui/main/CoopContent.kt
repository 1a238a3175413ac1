/*
 * Builds the co-op tab. It creates a co-op API client from the container's token store and API
 * root, gets a CoopViewModel through its factory, and renders CoopScreen with the session's user
 * id and a callback that switches to the map tab through goTab.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.coop.CoopScreen
import app.valrodex.app.ui.coop.CoopViewModel
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.coop.CoopApiFactory

internal class CoopContent(
    private val container: AppContainer,
    private val session: SessionSnapshot,
    private val tabNavController: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no keys, remember keeps one client while this content stays in composition, so
        // recompositions do not create new clients.
        val coopApi = remember { CoopApiFactory.create(container.tokenStore, container.apiRoot) }
        // The factory runs only when the current ViewModelStoreOwner has no CoopViewModel yet, so
        // a client made later never reaches an existing view model.
        val coopViewModel: CoopViewModel = viewModel(
            factory = CoopViewModel.factory(
                coopApi = coopApi,
                authRepository = container.authRepository,
            ),
        )
        val currentUserId = session.userId
        // Keyed on the controller, so CoopScreen gets the same lambda on each recomposition until
        // the controller changes.
        val onOpenMap = remember(tabNavController) {
            val onOpenMap: () -> Unit = {
                goTab(tabNavController, "main/map")
            }
            onOpenMap
        }
        CoopScreen(
            viewModel = coopViewModel,
            currentUserId = currentUserId,
            onOpenMap = onOpenMap,
        )
    }
}
