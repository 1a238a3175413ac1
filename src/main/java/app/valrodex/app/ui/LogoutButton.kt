/*
 * Confirm button for logging out. A click first sets logoutConfirmState to false through
 * setLogoutConfirm, then launches LogoutAndGoToLogin in the scope the caller supplies, passing
 * along the container, the nav controller and the character and pending states it needs.
 */
package app.valrodex.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import app.valrodex.app.R
import app.valrodex.core.AppContainer
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LogoutButton(
    scope: CoroutineScope,
    container: AppContainer,
    navController: NavHostController,
    logoutConfirmState: MutableState<Boolean>,
    characterState: MutableState<PlayerCharacter?>,
    pendingOpenRouteIdState: MutableState<String?>,
    pendingFocusBotState: MutableState<String?>,
) {
    // The confirm flag is reset synchronously, before the coroutine starts, so the confirmation
    // closes at once even while logout is still suspended; the caller's scope owns the launched
    // logout work.
    TextButton(
        onClick = {
            setLogoutConfirm(logoutConfirmState, false)
            scope.launch(
                block = LogoutAndGoToLogin(
                    container,
                    navController,
                    characterState,
                    pendingOpenRouteIdState,
                    pendingFocusBotState,
                ),
            )
        },
    ) {
        Text(stringResource(R.string.common_logout))
    }
}
