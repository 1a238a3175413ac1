package app.valrodex.app.ui

import android.app.Activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import app.valrodex.app.ui.exit.ExitGuard
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

/**
 * Encerrar o app: se [ExitGuard] indicar que a saida apaga a conta, sai como hospede e volta ao Login
 * com o estado limpo; depois fecha a activity.
 */
internal suspend fun runExitFlow(
    container: AppContainer,
    activity: Activity?,
    sessionState: State<SessionSnapshot?>,
    navController: NavHostController,
    characterState: MutableState<PlayerCharacter?>,
    pendingOpenRouteIdState: MutableState<String?>,
    pendingFocusBotState: MutableState<String?>,
) {
    // A null session counts as non-guest. Leaving and resetting are awaited, so the activity
    // finishes only after both return. A null activity just skips finishing.
    if (ExitGuard.deletesAccount(guest = sessionState.value?.isGuest == true)) {
        container.authRepository.leaveAsGuest()
        valrodexAppGoLoginCleared(navController, characterState, pendingOpenRouteIdState, pendingFocusBotState)
    }
    activity?.finish()
}
