package app.valrodex.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.valrodex.app.ui.theme.UiTheme

/**
 * User preferences for the app UI, including the map rendering preset. Values are exposed as
 * Compose snapshot state so screens recompose when they change.
 *
 * Persistence is behind the [Store] seam; the Android [SharedPreferences] binding is only
 * wired in [init].
 */
object AppPrefs {
    /** Map preset options. */
    const val TIME_AUTO = "auto"
    const val TIME_DAWN = "dawn"
    const val TIME_DAY = "day"
    const val TIME_DUSK = "dusk"
    const val TIME_NIGHT = "night"

    /** Map theme options, persisted under their own key. */
    const val MAP_THEME_AUTO = "auto"
    const val MAP_THEME_DAY = "day"
    const val MAP_THEME_NIGHT = "night"

    /** UI theme preference for the app chrome.
     * `MATCH_MAP` makes the UI theme follow the map preset. */
    const val THEME_MATCH_MAP = "match_map"
    const val THEME_LIGHT = "light"
    const val THEME_DUSK = "dusk"
    const val THEME_DARK = "dark"

    /** App language: follow the system locale or pin Polish/English.
     * [appLanguageTag] maps it to a locale tag (null → system). */
    const val LANG_SYSTEM = "system"
    const val LANG_PL = "pl"
    const val LANG_EN = "en"

    /**
     * Changing the file name starts every user from defaults.
     */
    private const val FILE = "valrodex_prefs"
    /**
     * Renaming any key orphans what is already stored under it, so load returns the default
     * instead.
     */
    private const val KEY_TIME = "map_time_of_day"
    private const val KEY_MAP_THEME = "map_theme"
    private const val KEY_THEME = "ui_theme_mode"
    private const val KEY_LANG = "app_language"
    private const val KEY_AR_ALERTS_EXPANDED = "ar_alerts_expanded"
    private const val AR_ALERTS_EXPANDED_DEFAULT = false
    private const val KEY_MINIMAP_EXPANDED = "minimap_expanded"
    private const val MINIMAP_EXPANDED_DEFAULT = false
    private const val KEY_AR_SOUND_ENABLED = "arsnd_sound_enabled"
    private const val AR_SOUND_ENABLED_DEFAULT = true
    private const val KEY_AR_VIBRATION_ENABLED = "arsnd_vibration_enabled"
    private const val AR_VIBRATION_ENABLED_DEFAULT = true

    /**
     * Persistence seam. Production binds it to [SharedPreferences] via [init]; any other
     * implementation can be passed to [load].
     */
    internal interface Store {
        fun getString(key: String, fallback: String?): String?
        fun getBoolean(key: String, fallback: Boolean): Boolean
        fun putString(key: String, value: String)
        fun putBoolean(key: String, value: Boolean)
    }

    /** [Store] backed by [SharedPreferences]; writes are applied asynchronously. */
    private class SharedPrefsStore(private val prefs: SharedPreferences) : Store {
        override fun getString(key: String, fallback: String?): String? = prefs.getString(key, fallback)
        override fun getBoolean(key: String, fallback: Boolean): Boolean = prefs.getBoolean(key, fallback)
        override fun putString(key: String, value: String) {
            // Each put uses its own editor, and the in-memory state has already changed before
            // this write lands.
            prefs.edit().putString(key, value).apply()
        }
        override fun putBoolean(key: String, value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
        }
    }

    /** Single-source-of-truth state. Recomposes when any property changes. */
    var mapTimeOfDay by mutableStateOf(TIME_AUTO); private set
    var mapTheme by mutableStateOf(MAP_THEME_AUTO); private set
    var uiThemeMode by mutableStateOf(THEME_MATCH_MAP); private set
    var appLanguage by mutableStateOf(LANG_SYSTEM); private set
    // Alerts panel expansion state, persisted across launches.
    var arAlertsExpanded by mutableStateOf(AR_ALERTS_EXPANDED_DEFAULT); private set
    // Minimap expansion state, persisted so the compact/expanded preference survives relaunch.
    var miniMapExpanded by mutableStateOf(MINIMAP_EXPANDED_DEFAULT); private set

    // Ar sound and vibration toggles; both default to true.
    var arSoundEnabled by mutableStateOf(true); private set
    var arVibrationEnabled by mutableStateOf(true); private set

    private var store: Store? = null

    /** Binds persistence to [SharedPreferences] and loads the stored values; no-op once bound. */
    fun init(context: Context) {
        // Returns early once any store is bound, including one passed to [load], so later calls
        // neither rebind nor reload stored values.
        if (store != null) return
        val prefs = context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        load(SharedPrefsStore(prefs))
    }

    /** Keeps [source] as the backing store and loads every value from it. */
    internal fun load(source: Store) {
        // Bound before the reads so update calls made after this persist to [source]; calling
        // again replaces the previous store.
        store = source
        // Store.getString may return null even with a non-null fallback, so the default is applied
        // again.
        mapTimeOfDay = source.getString(KEY_TIME, TIME_AUTO) ?: TIME_AUTO
        mapTheme = source.getString(KEY_MAP_THEME, MAP_THEME_AUTO) ?: MAP_THEME_AUTO
        uiThemeMode = source.getString(KEY_THEME, THEME_MATCH_MAP) ?: THEME_MATCH_MAP
        appLanguage = source.getString(KEY_LANG, LANG_SYSTEM) ?: LANG_SYSTEM
        arAlertsExpanded = source.getBoolean(KEY_AR_ALERTS_EXPANDED, AR_ALERTS_EXPANDED_DEFAULT)
        miniMapExpanded = source.getBoolean(KEY_MINIMAP_EXPANDED, MINIMAP_EXPANDED_DEFAULT)
        arSoundEnabled = source.getBoolean(KEY_AR_SOUND_ENABLED, AR_SOUND_ENABLED_DEFAULT)
        arVibrationEnabled = source.getBoolean(KEY_AR_VIBRATION_ENABLED, AR_VIBRATION_ENABLED_DEFAULT)
    }

    /**
     * Before a store is bound the new value lives only in memory, and a later [init] overwrites it
     * with the stored one.
     */
    fun updateMapTimeOfDay(value: String) { mapTimeOfDay = value; store?.putString(KEY_TIME, value) }
    fun updateMapTheme(value: String) { mapTheme = value; store?.putString(KEY_MAP_THEME, value) }
    fun updateUiThemeMode(value: String) { uiThemeMode = value; store?.putString(KEY_THEME, value) }
    fun updateAppLanguage(value: String) { appLanguage = value; store?.putString(KEY_LANG, value) }
    fun updateArAlertsExpanded(value: Boolean) { arAlertsExpanded = value; store?.putBoolean(KEY_AR_ALERTS_EXPANDED, value) }
    fun updateMiniMapExpanded(value: Boolean) { miniMapExpanded = value; store?.putBoolean(KEY_MINIMAP_EXPANDED, value) }
    fun updateArSoundEnabled(value: Boolean) { arSoundEnabled = value; store?.putBoolean(KEY_AR_SOUND_ENABLED, value) }
    fun updateArVibrationEnabled(value: Boolean) { arVibrationEnabled = value; store?.putBoolean(KEY_AR_VIBRATION_ENABLED, value) }

    /** Locale tag for the pinned language, or null to follow the system locale. */
    fun appLanguageTag(): String? = when (appLanguage) {
        // Any other stored string, including LANG_SYSTEM, yields null.
        LANG_PL -> "pl"
        LANG_EN -> "en"
        else -> null
    }

    // The last known `texts_version` per language, stored under "texts_version_<lang>".
    fun textsVersion(lang: String): String? = store?.getString("texts_version_" + lang, null)
    /**
     * Keys are per language, e.g. "texts_version_en"; without a bound store, reads give null and
     * writes are dropped.
     */
    fun setTextsVersion(lang: String, version: String) {
        store?.putString("texts_version_" + lang, version)
    }

    /**
     * Resolve the chrome theme. `uiThemeMode` overrides the map preset when it is an explicit
     * light/dusk/dark value; otherwise the theme is derived from [effectiveMapPreset]:
     * night → NIGHT, dawn/dusk → DUSK, anything else → DAY.
     */
    fun uiTheme(effectiveMapPreset: String): UiTheme = when (uiThemeMode) {
        // An explicit light/dusk/dark choice ignores the preset; THEME_MATCH_MAP and unrecognised
        // stored strings fall through to it.
        THEME_LIGHT -> UiTheme.DAY
        THEME_DUSK -> UiTheme.DUSK
        THEME_DARK -> UiTheme.NIGHT
        else -> when (effectiveMapPreset) {
            // TIME_AUTO has no branch, so callers pass the resolved preset; "auto" itself would
            // give DAY.
            TIME_NIGHT -> UiTheme.NIGHT
            TIME_DAWN, TIME_DUSK -> UiTheme.DUSK
            else -> UiTheme.DAY
        }
    }
}
