/*
 * Shows the packs screen backed by the container's packs repository, where back pops the tab
 * controller's stack.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.packs.PacksScreen
import app.valrodex.core.AppContainer

internal class MainTabsPacksRoute(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Keying the back lambda on tabNavController keeps one instance across recompositions
            // until the controller itself changes.
            PacksScreen(
                packsRepository = container.packsRepository,
                onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
            )
    }
}
