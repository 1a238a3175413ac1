/*
 * Draws the character create or edit route. A missing session skips the screen and starts a
 * one-time redirect to login. Otherwise the character in characterState picks create or edit mode,
 * which sets the view model key, the title and whether a back action is passed. Finishing copies
 * the store's current character into characterState, marks onboarding completed and navigates to
 * main.
 */
package app.valrodex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.valrodex.app.R
import app.valrodex.app.ui.character.CharacterCreatorScreen
import app.valrodex.app.ui.character.CharacterViewModel
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.model.PlayerCharacter

@Composable
internal fun CharacterRouteContent(
    navController: NavHostController,
    container: AppContainer,
    sessionState: State<SessionSnapshot?>,
    characterState: MutableState<PlayerCharacter?>,
    pendingOpenRouteIdState: MutableState<String?>,
    pendingFocusBotState: MutableState<String?>,
) {
    val session = valrodexAppSession(sessionState)
        ?: run {
            // Without a session there is nothing to edit; send the user back to login.
            LaunchedEffect(Unit) {
                valrodexAppGoLoginCleared(
                    navController,
                    characterState,
                    pendingOpenRouteIdState,
                    pendingFocusBotState,
                )
            }
            // Returning here keeps the rest of the body out of composition; the Unit-keyed effect
            // runs once while this branch stays composed.
            return
        }
    val initial = valrodexAppCharacter(characterState)
    // Separate keys stop viewModel from reusing a model built for the other mode, because the
    // factory and its initial value are only used when no model exists yet under that key.
    val key = if (initial == null) "character-new" else "character-edit"
    val vm: CharacterViewModel = viewModel(
        key = key,
        factory = CharacterViewModel.factory(
            container.characterStore,
            session,
            initial,
            container.progressRepository,
        ),
    )
    val title = if (initial == null) {
        stringResource(R.string.character_title_create)
    } else {
        stringResource(R.string.character_title_edit)
    }
    CharacterCreatorScreen(
        viewModel = vm,
        title = title,
        onBack = if (initial != null) { { navController.popBackStack() } } else null,
        onDone = {
            valrodexAppSetCharacter(characterState, container.characterStore.character.value)
            container.userSettingsStore.setOnboardingCompleted(true)
            navController.navigate("main") {
                // popUpTo(0) with inclusive empties the whole back stack, so back from main cannot
                // reach this route.
                popUpTo(0) { inclusive = true }
            }
        },
    )
}
