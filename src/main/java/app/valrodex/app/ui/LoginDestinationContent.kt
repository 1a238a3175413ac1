/*
 * Composable content for the login destination: it gets a LoginViewModel built on the auth
 * repository and gives LoginScreen a callback that passes the authentication outcome to
 * valrodexAppGoAfterAuth.
 */
package app.valrodex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.login.LoginScreen
import app.valrodex.app.ui.login.LoginViewModel
import app.valrodex.core.AppContainer
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.CoroutineScope

internal class LoginDestinationContent(
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val characterState: MutableState<PlayerCharacter?>,
) {
    @Composable
    public operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The factory is only used when no LoginViewModel exists yet in the current
        // ViewModelStoreOwner; later recompositions get the existing instance back.
        val loginModel = viewModel<LoginViewModel>(factory = LoginViewModel.factory(container.authRepository))
        // Keyed on scope, container and navController, so the same callback instance survives
        // recomposition until one of them changes.
        val onAuthenticated = remember(scope, container, navController) {
            { authenticated: Boolean ->
                valrodexAppGoAfterAuth(scope, container, navController, characterState, authenticated)
            }
        }
        LoginScreen(loginModel, onAuthenticated)
    }
}
