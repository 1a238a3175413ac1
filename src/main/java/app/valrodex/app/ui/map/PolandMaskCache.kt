/*
 * Loads the poland-mask.geojson asset text once and caches it; a failed read returns null and is
 * retried next call.
 */
package app.valrodex.app.ui.map

import android.content.Context

internal object PolandMaskCache {
    @Volatile private var cached: String? = null

    fun json(context: Context): String? {
        cached?.let { return it }
        return runCatching {
            context.assets.open("poland-mask.geojson").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()?.also { cached = it }
    }
}
