/*
 * Drives the character studio WebView and routes its top-level navigation. Pages on the studio
 * host under /character stay in the view, and /login dismisses without saving. Any other path on
 * that host runs finishStudio, and any other host opens outside the app. Page callbacks keep the
 * loading and failed state cells current, and on devices without document-start scripts the
 * session bootstrap script is injected at each page start.
 */
package app.valrodex.app.ui.character

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.webkit.WebViewFeature

import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.settings.TravelMode

import kotlinx.coroutines.CoroutineScope

class CharacterStudioWebViewClient(
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val webViewRef: MutableState<WebView?>,
    private val apiError: MutableState<Throwable?>,
    private val localErrorRes: MutableState<Int?>,
    private val onTravelModeChange: (TravelMode) -> Unit,
    private val character: PlayerCharacter,
    private val progressRepository: ProgressRepository,
    private val session: SessionSnapshot,
    private val characterStore: CharacterStore,
    private val onCharacterUpdated: (PlayerCharacter) -> Unit,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    // Foreign hosts open externally; leaving the character pages saves, the login page dismisses.
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe navigations are left for the WebView to load normally.
        if (!request.isForMainFrame) return false
        val url = request.url
        if (url.host != "studio.example") {
            openExternally(view.context, url)
            return true
        }
        // A missing path becomes "/", which matches neither prefix and so ends the studio with a
        // save.
        val path = url.path ?: "/"
        when {
            // The prefix test also admits paths such as /characters or /character/edit.
            path == "/character" || path.startsWith("/character") -> return false
            path == "/login" || path.startsWith("/login") -> dismissWithoutSave(onBack, closing)
            else ->
                finishStudio(
                    scope,
                    closing,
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
        // True for both the login and finish branches, so the WebView does not load those pages
        // itself.
        return true
    }

    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // Without document-start scripts the session is injected on each page start.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            view.evaluateJavascript(sessionBootstrapJs(session), null)
        }
        // Clearing failed on each page start lets a reload hide an earlier error.
        loading.value = true
        failed.value = false
    }

    override fun onPageFinished(
        view: WebView,
        url: String?,
    ) {
        loading.value = false
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failures of images, scripts or frames leave the current page shown; only a main-frame
        // error marks the load as failed.
        if (request.isForMainFrame) {
            loading.value = false
            failed.value = true
        }
    }
}
