/*
 * Suspend-function object that logs out through the auth repository and then hands navigation and
 * the three per-user states to valrodexAppGoLoginCleared; LogoutButton launches it as a coroutine
 * block.
 */
package app.valrodex.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.valrodex.core.AppContainer
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.CoroutineScope

internal class LogoutAndGoToLogin(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val characterState: MutableState<PlayerCharacter?>,
    private val pendingOpenRouteIdState: MutableState<String?>,
    private val pendingFocusBotState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Logout is awaited first, so navigation happens only after it returns, and an exception from
     * it skips the navigation step.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        container.authRepository.logout()
        valrodexAppGoLoginCleared(navController, characterState, pendingOpenRouteIdState, pendingFocusBotState)
    }
}
