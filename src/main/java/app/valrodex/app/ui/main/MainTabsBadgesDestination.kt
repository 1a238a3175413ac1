/*
 * Supplies the badges destination inside the tab navigation graph. Each composition takes the
 * badges repository from the shared container and passes it to BadgesScreen with a back action
 * that pops the tab controller's back stack.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.account.BadgesScreen
import app.valrodex.core.AppContainer

/**
 * Navigation destination content showing the badges screen.
 */
internal class MainTabsBadgesDestination(
    private val container: AppContainer,
    private val tabNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val badgesRepository = container.badgesRepository
        // Keyed on the controller, so the same lambda instance survives recompositions and is
        // rebuilt only when a different controller is supplied.
        val onBack = remember<() -> Unit>(tabNavController) {
            { tabNavController.popBackStack() }
        }
        BadgesScreen(badgesRepository = badgesRepository, onBack = onBack)
    }
}
