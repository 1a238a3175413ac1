/*
 * Binds the history screen to tab navigation: invoking the route renders HistoryScreen for the
 * ROUTES statistic, with back popping the tab stack and show-on-map requests passed to the shared
 * showOnMap helper.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.account.AccountStat
import app.valrodex.app.ui.account.HistoryScreen
import app.valrodex.core.AppContainer

class HistoryRoute(
    private val tabNavController: NavHostController,
    private val container: AppContainer,
    private val onRequestOpenRoute: (String) -> Unit,
    private val onRequestFocusFind: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the backpack route, history() is called without a limit argument, and a failed
        // load still yields an empty list; each lambda is remembered with the values it captures
        // as keys, so it stays the same across recompositions.
        HistoryScreen(
            stat = AccountStat.ROUTES,
            onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
            loadHistory = remember(container) { { container.progressRepository.history().getOrElse { emptyList() } } },
            onShowOnMap = remember(onRequestOpenRoute, tabNavController, onRequestFocusFind) {
                { target ->
                    showOnMap(
                        onRequestFocusFind = onRequestFocusFind,
                        onRequestOpenRoute = onRequestOpenRoute,
                        tabNavController = tabNavController,
                        target = target,
                    )
                }
            },
        )
    }
}
