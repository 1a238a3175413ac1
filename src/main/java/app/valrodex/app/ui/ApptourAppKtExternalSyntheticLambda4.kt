/*
 * Supplies the navigation graph builder: it holds the container, coroutine scope, nav controller
 * and shared app states, and when applied to a NavGraphBuilder it forwards all of them to
 * valrodexAppNavGraph.
 */
package app.valrodex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.CoroutineScope

// Builds the app's navigation graph from the captured app state.
public class ApptourAppKtExternalSyntheticLambda4(
    public val container: AppContainer,
    public val scope: CoroutineScope,
    public val controller: NavHostController,
    public val characterState: MutableState<PlayerCharacter?>,
    public val sessionState: State<SessionSnapshot?>,
    public val pendingOpenRouteId: MutableState<String?>,
    public val pendingFocusBot: MutableState<String?>,
    public val loginState: MutableState<*>,
    public val onboardingState: MutableState<*>,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(builder: NavGraphBuilder) {
        // Arguments go through in constructor order with the builder last, so the graph reads and
        // writes the same state objects the caller holds.
        valrodexAppNavGraph(container, scope, controller, characterState, sessionState, pendingOpenRouteId, pendingFocusBot, loginState, onboardingState, builder)
    }
}
