/*
 * Keeps one stats object and a queue of pending progress actions as JSON strings in private
 * SharedPreferences. Each read decodes the stored string again, and each write replaces the whole
 * value through apply(). Decoding failures give null or an empty list instead of throwing.
 */
package app.valrodex.core.progress

import android.content.Context
import android.content.SharedPreferences
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.network.networkJson
import kotlinx.serialization.builtins.ListSerializer

/**
 * Оффлайн-хранилище статистики и очереди прогресса (JSON в SharedPreferences).
 */
class ProgressLocalStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null both when nothing is stored and when the stored JSON no longer decodes.
     */
    fun loadStats(): UserStatsDto? =
        prefs.getString(KEY_STATS, null)?.let { raw ->
            runCatching { networkJson.decodeFromString(UserStatsDto.serializer(), raw) }.getOrNull()
        }

    fun saveStats(stats: UserStatsDto) {
        prefs.edit()
            .putString(KEY_STATS, networkJson.encodeToString(UserStatsDto.serializer(), stats))
            .apply()
    }

    fun loadPending(): List<PendingProgressAction> {
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        // A stored list that fails to decode reads as empty, so the next enqueue overwrites it
        // with only the new action.
        return runCatching {
            networkJson.decodeFromString(ListSerializer(PendingProgressAction.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    fun savePending(actions: List<PendingProgressAction>) {
        prefs.edit()
            .putString(
                KEY_PENDING,
                networkJson.encodeToString(ListSerializer(PendingProgressAction.serializer()), actions),
            )
            .apply()
    }

    /**
     * Appends at the end, so the stored list keeps insertion order; actions with duplicate ids are
     * not filtered.
     */
    fun enqueue(action: PendingProgressAction) {
        savePending(loadPending() + action)
    }

    /**
     * Decodes the full list only to count it, so an undecodable value counts as zero.
     */
    fun pendingCount(): Int = loadPending().size

    companion object {
        private const val PREFS = "valrodex_progress_local"
        private const val KEY_STATS = "stats"
        private const val KEY_PENDING = "pending"
    }
}
