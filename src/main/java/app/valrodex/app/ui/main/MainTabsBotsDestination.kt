/*
 * Supplies the bots destination in the tab graph, handing BotsScreen the container's API client
 * and location provider. It also passes two remembered callbacks: back pops the tab controller,
 * and opening a bot on the map forwards the bot id to openBotOnMap along with the focus callback
 * and the controller.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.bots.BotsScreen
import app.valrodex.core.AppContainer

/**
 * Navigation destination content showing the bots screen.
 */
internal class MainTabsBotsDestination(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
    private val onRequestFocusBot: (botId: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val api = container.api
        val locationProvider = container.locationProvider
        val onBack = remember<() -> Unit>(tabNavController) {
            { tabNavController.popBackStack() }
        }
        // Both captured values are keys, so a new focus callback or controller produces a fresh
        // lambda instead of one that still holds the old reference.
        val onOpenOnMap = remember<(String) -> Unit>(onRequestFocusBot, tabNavController) {
            { botId -> openBotOnMap(onRequestFocusBot, tabNavController, botId) }
        }
        BotsScreen(api = api, locationProvider = locationProvider, onBack = onBack, onOpenOnMap = onOpenOnMap)
    }
}
