/*
 * Supplies the distance statistics destination; unlike its siblings it takes no container, only
 * the tab controller whose back stack the back action pops.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.account.DistanceStatsScreen

/**
 * Navigation destination content showing the distance statistics screen.
 */
internal class MainTabsDistanceStatsDestination(
    private val tabNavController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered per controller, so DistanceStatsScreen receives a stable lambda across
        // recompositions.
        val onBack = remember<() -> Unit>(tabNavController) {
            { tabNavController.popBackStack() }
        }
        DistanceStatsScreen(onBack = onBack)
    }
}
