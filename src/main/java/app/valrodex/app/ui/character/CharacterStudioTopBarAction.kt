/*
 * Supplies the studio's top-bar action as a composable RowScope lambda: one text button whose
 * click runs finishStudio with the captured callbacks, repository, session and state cells. The
 * button reads saving and closing to disable itself and pick its label, so it recomposes when
 * either changes.
 */
package app.valrodex.app.ui.character

import android.webkit.WebView

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.valrodex.app.R
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.settings.TravelMode

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor lists the same values as finishStudio in a different order, and the onClick call
 * re-sorts them, so a new parameter must be added to both lists.
 */
private class CharacterStudioTopBarAction(
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val onTravelModeChange: (TravelMode) -> Unit,
    private val character: PlayerCharacter,
    private val progressRepository: ProgressRepository,
    private val session: SessionSnapshot,
    private val characterStore: CharacterStore,
    private val onCharacterUpdated: (PlayerCharacter) -> Unit,
    private val closing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val webViewRef: MutableState<WebView?>,
    private val apiError: MutableState<Throwable?>,
    private val localErrorRes: MutableState<Int?>,
) : @Composable RowScope.() -> Unit {
    /**
     * The rowScope receiver only satisfies the RowScope lambda type and takes no part in the
     * layout.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Clicks do nothing while saving or closing is true, so finishStudio cannot be started
        // again from this button while either flag is set.
        TextButton(
            onClick = {
                finishStudio(
                    scope, closing, saving, webViewRef,
                    onBack, apiError, localErrorRes,
                    onTravelModeChange, character, progressRepository,
                    session, characterStore, onCharacterUpdated,
                )
            },
            enabled = !saving.value && !closing.value,
            content = {
                Text(
                    text =
                        if (saving.value) {
                            // The button is disabled whenever this label shows, so the label only
                            // reports that a save is under way.
                            stringResource(R.string.common_saving)
                        } else {
                            // Also shown while closing is true but saving is false: the button is
                            // then disabled yet still reads as the done action.
                            stringResource(R.string.character_studio_done)
                        },
                )
            },
        )
    }
}
