package app.valrodex.app.ui.map

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

/**
 * Process-wide persisted FPS mode flag, stored in SharedPreferences and mirrored into snapshot
 * state so composables reading [enabled] recompose.
 */
object FpsPreferences {
    private const val FILE = "valrodex_map_view"
    private const val KEY_FPS = "fps_mode"

    private var prefs: SharedPreferences? = null

    private val enabledState = mutableStateOf(false)
    private fun setEnabled(v: Boolean) {
        enabledState.value = v
    }
    val enabled: Boolean get() = enabledState.value

    fun init(context: Context) {
        // The first initialisation wins, and later calls never re-read the stored value.
        if (prefs != null) return // already seeded from the persisted value
        // Using the application context ties the preferences to the process, not to whichever
        // screen called init.
        val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs = p
        setEnabled(p.getBoolean(KEY_FPS, false))
    }

    /** Set the flag and persist it when initialised (snapshot-backed, so readers of [enabled] recompose). */
    fun update(value: Boolean) {
        setEnabled(value)
        // Before init the flag changes only in memory. A later init then overwrites it with the
        // stored value.
        val p = prefs ?: return
        p.edit()?.putBoolean(KEY_FPS, value)?.apply()
    }

    /** Reset to unseeded for tests. */
    internal fun resetForTests() {
        prefs = null
        setEnabled(false)
    }
}
