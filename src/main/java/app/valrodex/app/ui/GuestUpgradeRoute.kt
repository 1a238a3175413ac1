package app.valrodex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.login.GuestUpgradeScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot

/**
 * O destino `guest_upgrade`: a tela em que o hospede transforma a conta em conta com e-mail.
 *
 * Sem sessao de hospede, a tela nao tem uso e se desmonta se ainda for o destino atual.
 */
internal class GuestUpgradeRoute(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val sessionState: State<SessionSnapshot?>,
    private val guestUpgradedEmailState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                // Sessao ausente ou nao hospede: desmonta a tela se ela for o destino atual.
                if (sessionState.value?.isGuest != true) {
                    // Runs once per entry into this branch. The route is checked again when the
                    // effect runs, so a different screen now on top is never popped.
                    LaunchedEffect(Unit) {
                        if (navController.currentDestination?.route == Destinations.GuestUpgrade) {
                            navController.popBackStack()
                        }
                    }
                    // A null session also counts as non-guest. Returning here keeps
                    // GuestUpgradeScreen from rendering.
                    return
                }
                GuestUpgradeScreen(
                    authRepository = container.authRepository,
                    onBack = remember(navController) { { navController.popBackStack() } },
                    onUpgraded = remember(navController) {
                        { email ->
                            guestUpgradedEmailState.value = email
                            // The email is stored before popping so the previous destination can
                            // read it once it is back on top.
                            navController.popBackStack()
                        }
                    },
                )
    }
}
