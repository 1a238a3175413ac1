/*
 * Suspend function object that, when invoked, hands the nav controller, character state and both
 * pending states to valrodexAppGoLoginCleared.
 */
package app.valrodex.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.CoroutineScope

internal class LoginClearedEffect(
    private val navController: NavHostController,
    private val characterState: MutableState<PlayerCharacter?>,
    private val pendingOpenRouteId: MutableState<String?>,
    private val pendingFocusBot: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // WelcomeDestinationContent calls this same helper when no session exists, so both paths
        // go through one routine.
        valrodexAppGoLoginCleared(navController, characterState, pendingOpenRouteId, pendingFocusBot)
    }
}
