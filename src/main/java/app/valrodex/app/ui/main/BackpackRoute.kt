/*
 * Binds the backpack screen to the tab navigation graph: invoking the route renders BackpackScreen
 * with callbacks built from the app container, the tab controller and two host callbacks, loading
 * at most 200 progress entries and treating a failed load as an empty list.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.account.BackpackScreen
import app.valrodex.core.AppContainer

class BackpackRoute(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val onRequestOpenRoute: (String) -> Unit,
    private val onRequestFocusFind: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Callbacks are remembered with their captured values as keys, so the screen keeps the
        // same lambdas across recompositions until one of those values changes.
        BackpackScreen(
            loadHistory = remember(container) { { container.progressRepository.history(limit = 200).getOrElse { emptyList() } } },
            onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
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
