/*
 * Wraps the studio's finish step as a zero-argument function object. The thirteen values captured
 * at construction are passed to studioFinishLambda on each invocation, and its result is returned
 * as Any?.
 */
package app.valrodex.app.ui.character

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.settings.TravelMode

import kotlinx.coroutines.CoroutineScope

/**
 * Several fields are shared Compose state cells rather than plain values, so a call reads and
 * writes whatever those cells hold at the moment it runs.
 */
class CharacterStudioScreenLambda0(
    private val closing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val webViewRef: MutableState<WebView?>,
    private val onBack: () -> Unit,
    private val apiError: MutableState<Throwable?>,
    private val localErrorRes: MutableState<Int?>,
    private val onTravelModeChange: (TravelMode) -> Unit,
    private val character: PlayerCharacter,
    private val progressRepository: ProgressRepository,
    private val session: SessionSnapshot,
    private val characterStore: CharacterStore,
    private val onCharacterUpdated: (PlayerCharacter) -> Unit,
) : () -> Any? {
    override fun invoke(): Any? {
        // Argument order must match studioFinishLambda's parameters; five of them are
        // MutableState, so swapping two would still compile.
        return studioFinishLambda(
            closing,
            scope,
            saving,
            webViewRef,
            onBack,
            apiError,
            localErrorRes,
            onTravelModeChange,
            character,
            progressRepository,
            session,
            characterStore,
            onCharacterUpdated,
        )
    }
}
