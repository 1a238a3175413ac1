/*
 * Shows the main tabs only when both a character and a session exist, and hands the tabs the
 * shared pending route, bot focus and find focus states, so a tab can post a request and clear it
 * once handled. Logout depends on the session type. A guest gets a local dialog whose confirm
 * leaves guest mode on the supplied coroutine scope and then goes to a cleared Login. An account
 * only sets the shared logout-confirm state. With either value missing, the only action is to pop
 * guest_upgrade if it is on top.
 */
package app.valrodex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.R
import app.valrodex.app.ui.main.MainTabsScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * O conteudo do destino `main`: as abas principais, mais o dialogo que oferece ao hospede sair da conta.
 */
internal class MainDestinationContent(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val characterState: MutableState<PlayerCharacter?>,
    private val sessionState: State<SessionSnapshot?>,
    private val pendingOpenRouteIdState: MutableState<String?>,
    private val pendingFocusBotState: MutableState<String?>,
    private val pendingFocusFindState: MutableState<String?>,
    private val logoutConfirmState: MutableState<Boolean>,
    private val scope: CoroutineScope,
) {
    /**
     * Runs as the body of the NavHost destination. Reading the shared states here subscribes this
     * composition, so a change made elsewhere recomposes it.
     */
    @Composable
    operator fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
                // The values are copied into locals so the null check below smart-casts them for
                // MainTabsScreen.
                val character = characterState.value
                val session = sessionState.value
                if (character != null && session != null) {
                    // The dialog flag is remembered only in this composition, so it resets to
                    // false when the main destination leaves composition.
                    var showGuestUpgradeDialog by remember { mutableStateOf(false) }
                    // The unkeyed lambdas keep one identity across recompositions and write
                    // through the captured MutableState fields. onLogout is keyed on
                    // session.isGuest so that it is rebuilt when the guest status changes;
                    // otherwise it would keep testing the first session it captured.
                    // launchSingleTop stops repeated taps from stacking several guest_upgrade
                    // entries.
                    MainTabsScreen(
                        container = container,
                        character = character,
                        session = session,
                        pendingOpenRouteId = pendingOpenRouteIdState.value,
                        onPendingOpenRouteConsumed = remember { { pendingOpenRouteIdState.value = null } },
                        onRequestOpenRoute = remember { { pendingOpenRouteIdState.value = it } },
                        pendingFocusBotCode = pendingFocusBotState.value,
                        onRequestFocusBot = remember { { pendingFocusBotState.value = it } },
                        onPendingFocusBotConsumed = remember { { pendingFocusBotState.value = null } },
                        pendingFocusPointId = pendingFocusFindState.value,
                        onRequestFocusFind = remember { { pendingFocusFindState.value = it } },
                        onPendingFocusPointConsumed = remember { { pendingFocusFindState.value = null } },
                        // A guest is asked before leaving guest mode; an account confirms the
                        // logout.
                        onLogout = remember(session.isGuest) {
                            { if (session.isGuest) showGuestUpgradeDialog = true else setLogoutConfirm(logoutConfirmState, true) }
                        },
                        onCharacterUpdated = remember { { characterState.value = it } },
                        onOpenGuestUpgrade = remember(navController) {
                            { navController.navigate(Destinations.GuestUpgrade) { launchSingleTop = true } }
                        },
                    )
                    if (showGuestUpgradeDialog) {
                        val dismiss = remember { { showGuestUpgradeDialog = false } }
                        // A tap outside or a back press only hides the dialog and leaves the
                        // session as it is.
                        AlertDialog(
                            onDismissRequest = dismiss,
                            title = { Text(stringResource(R.string.guest_upgrade_dialog_title)) },
                            text = { Text(stringResource(R.string.guest_upgrade_dialog_body)) },
                            confirmButton = {
                                TextButton(onClick = {
                                    showGuestUpgradeDialog = false
                                    scope.launch {
                                        // The flag is cleared before the launch, so the dialog
                                        // closes at once. leaveAsGuest suspends, which is why it
                                        // runs on scope and not in the click handler.
                                        container.authRepository.leaveAsGuest()
                                        // This call runs only after leaveAsGuest has returned, so
                                        // navigation to Login follows the exit from the guest
                                        // session.
                                        valrodexAppGoLoginCleared(
                                            navController = navController,
                                            characterState = characterState,
                                            pendingOpenRouteIdState = pendingOpenRouteIdState,
                                            pendingFocusBotState = pendingFocusBotState,
                                        )
                                    }
                                }) { Text(stringResource(R.string.guest_upgrade_dialog_continue)) }
                            },
                            dismissButton = {
                                TextButton(onClick = { showGuestUpgradeDialog = false }) {
                                    // Cancel, like dismiss, only hides the dialog.
                                    Text(stringResource(R.string.common_cancel))
                                }
                            },
                        )
                    }
                } else {
                    // Sem personagem ou sessao: desmonta a tela de conta se ela for o destino atual.
                    LaunchedEffect(Unit) {
                        // With the key Unit, this runs once each time this branch enters
                        // composition. For example, if the character is cleared while
                        // guest_upgrade is on top, that screen is popped.
                        popGuestUpgradeIfCurrent(navController)
                    }
                }
    }
}
