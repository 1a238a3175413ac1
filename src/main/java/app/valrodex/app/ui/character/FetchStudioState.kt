package app.valrodex.app.ui.character

import android.webkit.WebView

import org.json.JSONObject

/** Reads the current studio state from the page. */
internal suspend fun fetchStudioState(web: WebView): JSONObject = web.awaitJsObject(
    STUDIO_STATE_JS,
)
