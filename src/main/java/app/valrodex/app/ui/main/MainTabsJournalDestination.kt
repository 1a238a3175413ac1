/*
 * Supplies the journal destination with three inputs for JournalScreen: a suspend loader over the
 * progress repository's history, a back action on the tab controller, and a map action. The map
 * action routes a selected EntryTarget through showOnMap together with the route-opening and
 * find-focusing callbacks. The loader is only defined here and nothing in this class invokes it,
 * so JournalScreen controls when history is fetched.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.account.EntryTarget
import app.valrodex.app.ui.account.JournalScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.model.HistoryEventDto

/**
 * Navigation destination content showing the journal screen.
 */
internal class MainTabsJournalDestination(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val onRequestOpenRoute: (routeId: String) -> Unit,
    private val onRequestFocusFind: (findId: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A failed history request yields an empty list.
        val loadHistory = remember<suspend () -> List<HistoryEventDto>>(container) {
            { container.progressRepository.history().getOrElse { emptyList() } }
        }
        val onBack = remember<() -> Unit>(tabNavController) {
            { tabNavController.popBackStack() }
        }
        // All three captured values are keys, so replacing either callback or the controller
        // rebuilds the lambda. The entry is forwarded unchanged.
        val onShowOnMap = remember<(EntryTarget) -> Unit>(onRequestOpenRoute, tabNavController, onRequestFocusFind) {
            { entry -> showOnMap(onRequestFocusFind, onRequestOpenRoute, tabNavController, entry) }
        }
        JournalScreen(loadHistory = loadHistory, onBack = onBack, onShowOnMap = onShowOnMap)
    }
}
