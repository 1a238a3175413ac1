/*
 * Composable content for the welcome destination: with no session it redirects through
 * valrodexAppGoLoginCleared, otherwise it shows the onboarding screen, whose start action moves to
 * the character route.
 */
package app.valrodex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.valrodex.app.ui.onboarding.WelcomeOnboardingScreen
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

internal class WelcomeDestinationContent(
    private val navController: NavHostController,
    private val sessionState: State<SessionSnapshot?>,
    private val characterState: MutableState<PlayerCharacter?>,
    private val pendingOpenRouteId: MutableState<String?>,
    private val pendingFocusBot: MutableState<String?>,
) {
    @Composable
    public operator fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without a session, fall back to a cleared login screen.
        if (sessionState.value == null) {
            // Keyed on Unit, so the redirect launches once when this branch enters composition,
            // not on every recomposition.
            LaunchedEffect(Unit) {
                valrodexAppGoLoginCleared(navController, characterState, pendingOpenRouteId, pendingFocusBot)
            }
            // Returning here keeps WelcomeOnboardingScreen from showing while the redirect is
            // pending.
            return
        }
        val onStart = remember(navController) {
            {
                navController.navigate("character") {
                    // The inclusive pop removes "welcome" itself from the back stack, so going
                    // back from "character" does not return here.
                    popUpTo("welcome") { inclusive = true }
                }
            }
        }
        WelcomeOnboardingScreen(onStart)
    }
}
