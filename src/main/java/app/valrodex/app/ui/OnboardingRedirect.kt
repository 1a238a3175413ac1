/*
 * Suspend block that leaves the main route, going to character when settings record onboarding as
 * completed and to welcome otherwise.
 */
package app.valrodex.app.ui

import androidx.navigation.NavHostController
import app.valrodex.core.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class OnboardingRedirect(
    private val container: AppContainer,
    private val navController: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val start = if (container.userSettingsStore.current().onboardingCompleted) "character" else "welcome"
        navController.navigate(start) {
            // Popping main inclusively removes it from the back stack, so back does not return to
            // main.
            popUpTo("main") { inclusive = true }
        }
    }
}
