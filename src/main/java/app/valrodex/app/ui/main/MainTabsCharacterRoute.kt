/*
 * Shows the character studio inside the tab graph, wired to the container's progress repository
 * and character store. Travel mode is read from the user settings flow as lifecycle-aware state
 * and written back through the same store. After a write, the collected value recomposes the
 * screen with the new mode. Back pops the tab controller, and character changes are handed to the
 * caller's callback.
 */
package app.valrodex.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.valrodex.app.ui.character.CharacterStudioScreen
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

internal class MainTabsCharacterRoute(
    private val container: AppContainer,
    private val session: SessionSnapshot,
    private val character: PlayerCharacter,
    private val tabNavController: NavHostController,
    private val onCharacterUpdated: (PlayerCharacter) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Because no initial value is passed, settings must be a StateFlow. Collection runs
            // only while the lifecycle is at least STARTED, and the last value is kept while
            // stopped.
            val settings by container.userSettingsStore.settings.collectAsStateWithLifecycle()
            // onTravelModeChange and onBack are remembered so their identity stays stable across
            // recompositions unless the container or controller changes.
            CharacterStudioScreen(
                session = session,
                character = character,
                progressRepository = container.progressRepository,
                characterStore = container.characterStore,
                travelMode = settings.travelMode,
                onTravelModeChange = remember(container) {
                    { mode -> container.userSettingsStore.setTravelMode(mode) }
                },
                onBack = remember(tabNavController) { { tabNavController.popBackStack() } },
                onCharacterUpdated = onCharacterUpdated,
            )
    }
}
