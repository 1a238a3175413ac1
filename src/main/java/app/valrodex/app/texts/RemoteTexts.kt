package app.valrodex.app.texts

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.valrodex.app.ui.settings.AppPrefs
import app.valrodex.core.network.networkJson
import app.valrodex.core.texts.TextsRepository
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Server texts laid over the app's string resources ([OverlayResources] asks [value] by resource
 * entry name). Each language keeps its own cached copy; [AppPrefs.textsVersion] holds the ETag of
 * that copy, so a refresh downloads only what changed. The texts are snapshot state, so composed
 * strings follow a refresh.
 */
object RemoteTexts {
    private const val FILE = "valrodex_texts"
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    private var prefs: SharedPreferences? = null
    private var lang: String? = null
    private var texts by mutableStateOf<Map<String, String>>(emptyMap())

    /** Binds the cache and loads the copy of the current language; later calls do nothing. */
    @Synchronized
    fun init(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        load(languageOf(context))
    }

    /** The server text for a resource entry name, or null to keep the resource's own text. */
    fun value(key: String): String? = texts[key]

    /**
     * Fetches the texts of the current language. Sends the stored ETag only while the cached copy
     * exists; 304, a failure or an empty answer keep what is there.
     */
    suspend fun refresh(context: Context, repo: TextsRepository) {
        init(context)
        val language = languageOf(context)
        if (language != lang) load(language)
        val cached = prefs?.getString(language, null) != null
        val etag = if (cached) AppPrefs.textsVersion(language) else null
        val fetched = runCatching { repo.fetch(language, etag) }.getOrNull() ?: return
        prefs?.edit()?.putString(language, networkJson.encodeToString(mapSerializer, fetched.texts))?.apply()
        AppPrefs.setTextsVersion(language, fetched.etag)
        texts = fetched.texts
    }

    @Synchronized
    private fun load(language: String) {
        lang = language
        texts = prefs?.getString(language, null)
            ?.let { runCatching { networkJson.decodeFromString(mapSerializer, it) }.getOrNull() }
            ?: emptyMap()
    }

    /** The language chosen in settings, else the one the resources are shown in. */
    private fun languageOf(context: Context): String =
        AppPrefs.appLanguageTag() ?: context.resources.configuration.locales[0].language
}
