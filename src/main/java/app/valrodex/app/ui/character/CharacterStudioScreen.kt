package app.valrodex.app.ui.character

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.valrodex.app.R
import app.valrodex.app.ui.common.ValrodexTopBar
import app.valrodex.app.ui.common.errorText
import app.valrodex.app.ui.theme.UiTheme
import app.valrodex.app.ui.theme.appUiTheme
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.settings.TravelMode
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The studio page's site: the web root of the one server setting, i.e. the API root without its
 * `api/` segment.
 */
private val studioRoot: Uri
    get() = Uri.parse(ServerConfig.apiRoot.removeSuffix("api/"))

/** `scheme://host[:port]` of the studio site, the only origin the session script runs in. */
private fun Uri.origin(): String = "$scheme://$encodedAuthority"

/**
 * Matches the whole string against 3 to 5 ASCII letters or digits. It is applied after
 * normalizeTag, so " #ab1" becomes "AB1" and passes.
 */
private val TAG_RE = Regex("^[A-Za-z0-9]{3,5}$")

@Composable
fun CharacterStudioScreen(
    session: SessionSnapshot,
    character: PlayerCharacter,
    progressRepository: ProgressRepository,
    characterStore: CharacterStore,
    travelMode: TravelMode,
    onTravelModeChange: (TravelMode) -> Unit,
    onBack: () -> Unit,
    onCharacterUpdated: (PlayerCharacter) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uiTheme = appUiTheme()
    // loading clears when a page finishes or the main frame fails; failed swaps the spinner for
    // the retry button.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Once set, both dismissWithoutSave and finishStudio return at once, so a second back or Done
    // tap cannot start another save or exit.
    var exiting by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<Throwable?>(null) }
    // Holds a string resource id for local validation failures. It is shown in preference to
    // saveError, which holds the repository failure.
    var localError by remember { mutableStateOf<Int?>(null) }
    // Held in state so finishStudio, the theme effect and retry can reach the WebView built in the
    // factory; onRelease clears it so later calls see null.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    fun dismissWithoutSave() {
        if (exiting) return
        exiting = true
        onBack()
    }

    // Reads the page state and saves it, or just leaves when no WebView exists. Each rejection
    // path resets saving, so the user can correct the page and tap Done again.
    fun finishStudio() {
        if (exiting || saving) return
        val web = webViewRef.value
        if (web == null) {
            dismissWithoutSave()
            return
        }
        saving = true
        saveError = null
        localError = null
        scope.launch {
            // withTimeoutOrNull gives null after 12 seconds, which is reported as not ready; a
            // result arriving later is dropped by awaitJsObject's isActive check.
            val state = withTimeoutOrNull(12_000) {
                web.awaitJsObject(STUDIO_STATE_JS)
            }
            // Any ok:false result, including a script exception or bad_json, ends up as the
            // not-ready message, as does a missing ok field.
            if (state == null || !state.optBoolean("ok", false) || state.optString("error") == "not_ready") {
                saving = false
                localError = R.string.character_studio_not_ready
                return@launch
            }
            // The travel mode is applied before any validation, so it changes even when the save
            // is then refused.
            onTravelModeChange(travelModeFromStudioState(state.optString("travelMode")))
            val displayName = state.optString("displayName").trim()
            // Length is checked after trimming, inclusive: " A " becomes "A", length 1, and is
            // rejected; 24 characters pass.
            if (displayName.length !in 2..24) {
                saving = false
                localError = R.string.character_studio_name_invalid
                return@launch
            }
            val appearanceJson = state.optJSONObject("appearance")
            if (appearanceJson == null) {
                saving = false
                localError = R.string.character_studio_not_ready
                return@launch
            }
            val appearance = CharacterAppearance.fromJson(appearanceJson.toString())
            // A blank gender from the page falls back to the current character's enum name.
            val gender = state.optString("gender").ifBlank { character.gender.name }
            val requestedTag = normalizeTag(state.optString("tag"))
            // With current "AB1", an empty request is rejected; with current empty and request
            // empty, the save goes ahead without a tag.
            val currentTag = normalizeTag(character.tag)
            // A tag must match the pattern, and an existing tag cannot be cleared.
            if ((requestedTag.isNotEmpty() && !TAG_RE.matches(requestedTag)) ||
                (requestedTag.isEmpty() && currentTag.isNotEmpty())
            ) {
                saving = false
                localError = R.string.character_studio_tag_invalid
                return@launch
            }
            // When this line is reached with an empty request, the current tag is also empty, so
            // tag is null; otherwise the requested tag is sent.
            val tag = requestedTag.ifEmpty { currentTag }.ifEmpty { null }
            val avatarId = state.optString("avatarId").ifBlank { character.meshId }
            // Non-blank server values win over what was sent, and an unknown gender name keeps the
            // old gender. On success exiting is set before onBack; on failure only saving is
            // cleared and the error is shown.
            progressRepository.putProfile(displayName, gender, avatarId, tag, appearance)
                .fold(
                    onSuccess = { dto ->
                        val next = PlayerCharacter(
                            userId = session.userId,
                            name = dto.displayName.ifBlank { displayName },
                            gender = runCatching { CharacterGender.valueOf(dto.gender) }
                                .getOrDefault(character.gender),
                            avatarId = dto.avatarId.ifBlank { avatarId },
                            tag = dto.tag.ifBlank { tag ?: "" },
                            appearance = dto.appearance.normalized(),
                        )
                        characterStore.save(next)
                        onCharacterUpdated(next)
                        exiting = true
                        onBack()
                    },
                    onFailure = { err ->
                        saving = false
                        saveError = err
                    },
                )
        }
    }

    // System back goes through the save path rather than plain dismissal, and is ignored while a
    // save runs.
    BackHandler {
        if (!saving) finishStudio()
    }

    // Re-runs on each theme change, setting data-theme on the loaded page without reloading; with
    // no WebView yet the call is skipped, and the first theme reaches the page through the URL.
    LaunchedEffect(uiTheme) {
        webViewRef.value?.evaluateJavascript(
            "document.documentElement.dataset.theme = '${uiTheme.id}';",
            null,
        )
    }

    Scaffold(
        topBar = {
            ValrodexTopBar(
                title = stringResource(R.string.character_studio_title),
                onBack = {
                    if (!saving) finishStudio()
                },
                actions = {
                    TextButton(onClick = { if (!saving) finishStudio() }) {
                        Text(stringResource(R.string.character_studio_done))
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding(),
        ) {
            // The factory runs once, so theme and travel mode are baked into the first URL; later
            // theme changes go through the effect above.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        overScrollMode = WebView.OVER_SCROLL_NEVER
                        // The view shows the theme's colour until the page paints.
                        setBackgroundColor(studioBackgroundColor(uiTheme))
                        // JavaScript and DOM storage are both needed: the session goes in through
                        // localStorage and the state comes out through a script. File access,
                        // automatic windows and mixed content are turned off.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            mediaPlaybackRequiresUserGesture = false
                            allowFileAccess = false
                            javaScriptCanOpenWindowsAutomatically = false
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            // Turns off WebView darkening so that only the page's own theme
                            // styling applies.
                            applyLightWebView(this)
                        }
                        CookieManager.getInstance().setAcceptCookie(true)
                        // First-party cookies are accepted, while third-party cookies are refused
                        // for this view.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        // The script is injected only into documents from the studio origin. On
                        // WebView builds without this feature it runs on each page start instead.
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                            // The origin set holds only the studio origin, so pages from other
                            // origins do not get the tokens.
                            WebViewCompat.addDocumentStartJavaScript(
                                this,
                                sessionBootstrapJs(session),
                                setOf(studioRoot.origin()),
                            )
                        }
                        webChromeClient = WebChromeClient()
                        webViewClient = object : WebViewClient() {
                            // Returns true when the URL is handled here or handed off, and false
                            // to let the WebView load it.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                val uri = request.url ?: return false
                                // A mode query parameter is passed on first; then the path /done
                                // starts the save, and any other path only updates the mode. The
                                // URL is always consumed.
                                if (uri.scheme == "valrodex" && uri.host == "char") {
                                    uri.getQueryParameter("mode")?.let { mode ->
                                        onTravelModeChange(
                                            travelModeFromStudioState(mode),
                                        )
                                    }
                                    when (uri.path) {
                                        "/done" -> finishStudio()
                                    }
                                    return true
                                }
                                // Any link leaving the studio site (another scheme, host or port)
                                // goes to another app rather than this view.
                                if (uri.scheme != studioRoot.scheme || uri.encodedAuthority != studioRoot.encodedAuthority) {
                                    // If no app can open the link, the failure is swallowed inside
                                    // openExternally.
                                    openExternally(view.context, uri)
                                    return true
                                }
                                // Same-origin navigation stays inside the WebView.
                                return false
                            }

                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                // A new load clears any earlier failure, so the retry button
                                // hides.
                                failed = false
                                // Without document-start scripts the session is seeded on each
                                // page start from the studio origin.
                                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
                                    url != null && Uri.parse(url).origin() == studioRoot.origin()
                                ) {
                                    view.evaluateJavascript(sessionBootstrapJs(session), null)
                                }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                // The page may still have failed; the failed flag decides what is
                                // shown.
                                loading = false
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                // Errors from sub-resources such as images are ignored; only a
                                // main-frame failure shows the retry button.
                                if (request?.isForMainFrame == true) {
                                    loading = false
                                    failed = true
                                }
                            }
                        }
                        // The first load happens in the factory, and the reference is set right
                        // after so the other paths can use this view.
                        loadUrl(studioUrl(uiTheme, travelMode))
                        webViewRef.value = this
                    }
                },
                onRelease = { web ->
                    webViewRef.value = null
                    web.stopLoading()
                    web.destroy()
                },
            )
            // Resolves a local resource message first, otherwise the formatted save error,
            // otherwise nothing.
            val errorText = localError?.let { stringResource(it) } ?: saveError?.let { errorText(it) }
            if (errorText != null) {
                Text(
                    text = errorText,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The spinner shows while a page loads without having failed, or for the whole save.
            if ((loading && !failed) || saving) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            if (failed) {
                // Retry resets the flags and reloads the studio URL with the theme and travel mode
                // of the current composition.
                TextButton(
                    modifier = Modifier.align(Alignment.Center),
                    onClick = {
                        failed = false
                        loading = true
                        webViewRef.value?.loadUrl(studioUrl(uiTheme, travelMode))
                    },
                ) {
                    Text(stringResource(R.string.common_retry))
                }
            }
        }
    }
}

/**
 * studioRoot keeps the slash left after removing "api/", so the path is appended straight after
 * the root and followed by the embed, theme id and travel mode name query.
 */
private fun studioUrl(uiTheme: UiTheme, travelMode: TravelMode): String =
    "${studioRoot}character?embed=1&theme=${uiTheme.id}&travel=${travelMode.name}"

/**
 * The when covers all three themes, so adding a theme forces a new branch here.
 */
private fun studioBackgroundColor(uiTheme: UiTheme): Int =
    when (uiTheme) {
        UiTheme.DAY -> AndroidColor.WHITE
        UiTheme.DUSK -> -0xe1e6e9
        UiTheme.NIGHT -> -0xf5f5f6
    }

/**
 * Trims, removes every '#', not only a leading one, and uppercases with Locale.ROOT so casing does
 * not depend on the device locale: " #ab#1 " gives "AB1".
 */
private fun normalizeTag(raw: String): String =
    raw.trim().replace("#", "").uppercase(Locale.ROOT)

/**
 * Turns off darkening through whichever API the WebView build supports: algorithmic darkening on
 * newer builds and force-dark on older ones. A build may support both, in which case both are
 * called.
 */
fun applyLightWebView(settings: WebSettings) {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
        @Suppress("DEPRECATION")
        WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
    }
}

/**
 * NEW_TASK lets the start work from a non-Activity context; any exception, such as no matching
 * app, is discarded.
 */
private fun openExternally(context: Context, uri: Uri) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Wrapped so the script always returns an object. A page that has not yet defined valrodexStudioState
 * reports not_ready instead of throwing.
 */
private val STUDIO_STATE_JS = """
(function(){
  try {
    if (typeof window.valrodexStudioState !== "function") {
      return {ok:false, error:"not_ready"};
    }
    return window.valrodexStudioState();
  } catch (e) {
    return {ok:false, error: String(e && e.message || e)};
  }
})()
""".trimIndent()

/**
 * evaluateJavascript returns the result as JSON text. A null result, or a value that is not a JSON
 * object such as a bare string or null, fails to parse and becomes {ok:false, error:"bad_json"}.
 * The isActive check drops a callback that arrives after cancellation or timeout.
 */
private suspend fun WebView.awaitJsObject(script: String): JSONObject =
    suspendCancellableCoroutine { cont ->
        evaluateJavascript(script) { raw ->
            if (!cont.isActive) return@evaluateJavascript
            cont.resume(
                runCatching { JSONObject(raw ?: "null") }
                    .getOrElse { JSONObject().put("ok", false).put("error", "bad_json") },
            )
        }
    }

/**
 * The input is trimmed and uppercased before TravelMode.fromStorage, and null is passed through
 * unchanged.
 */
fun travelModeFromStudioState(raw: String?): TravelMode =
    TravelMode.fromStorage(raw?.trim()?.uppercase(Locale.ROOT))

/**
 * Builds a script that writes the access token, the refresh token and a JSON user record into the
 * page's localStorage.
 */
private fun sessionBootstrapJs(session: SessionSnapshot): String {
    val user = JSONObject()
        .put("id", session.userId)
        .put("email", session.email)
        .put("role", session.role)
        .put("isAdmin", session.isAdmin)
    // JSONObject.quote turns each value into an escaped string literal, so quotes in a token stay
    // inside the script; the user object is stored as JSON text.
    return """
        localStorage.setItem("valrodex_access_token", ${JSONObject.quote(session.accessToken)});
        localStorage.setItem("valrodex_refresh_token", ${JSONObject.quote(session.refreshToken)});
        localStorage.setItem("valrodex_user", ${JSONObject.quote(user.toString())});
    """.trimIndent()
}
