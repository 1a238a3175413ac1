package app.valrodex.core.progress

import android.content.Context
import android.content.SharedPreferences
import app.valrodex.core.model.ActivityEventDto
import app.valrodex.core.network.networkJson
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * Persistent FIFO of [ActivityEventDto] items waiting to be flushed to the server.
 * Backed by SharedPreferences (key `events_json`).
 */
class ActivityOutbox(context: Context) {

    /**
     * The application context keeps this outbox from holding on to a short-lived Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Append [event] to the tail of the outbox. */
    suspend fun enqueue(event: ActivityEventDto) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val updated = peek() + event
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following peek already sees this event.
            prefs.edit()
                .putString(KEY, networkJson.encodeToString(ListSerializer(ActivityEventDto.serializer()), updated))
                .apply()
        }
    }

    /** Convenience: enqueue a new event with a freshly generated UUID v4 and ISO-8601 timestamp. */
    suspend fun enqueue(type: String, routeId: String? = null, runId: String? = null, pointId: String? = null) {
        enqueue(
            ActivityEventDto(
                id = UUID.randomUUID().toString(),
                type = type,
                occurredAt = Instant.now().toString(),
                routeId = routeId,
                runId = runId,
                pointId = pointId,
            ),
        )
    }

    /** Returns the current outbox contents. Empty list when nothing is queued or the stored data can't be read. */
    suspend fun peek(): List<ActivityEventDto> = withContext(Dispatchers.IO) {
        val json = prefs.getString(KEY, null) ?: return@withContext emptyList()
        // If decoding fails, this returns an empty list, so the next enqueue or drop overwrites
        // the unreadable stored data with the new list.
        runCatching {
            networkJson.decodeFromString(ListSerializer(ActivityEventDto.serializer()), json)
        }.getOrDefault(emptyList())
    }

    /** Remove every event whose `id` is in [ids]. */
    suspend fun drop(ids: Set<String>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Ids with no matching event are ignored; an empty set rewrites the list unchanged.
            val remaining = peek().filter { it.id !in ids }
            prefs.edit()
                .putString(KEY, networkJson.encodeToString(ListSerializer(ActivityEventDto.serializer()), remaining))
                .apply()
        }
    }

    /** Wipe the outbox entirely. */
    suspend fun clear() = withContext(Dispatchers.IO) {
        // Removing the key makes peek return an empty list.
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        private const val PREFS = "valrodex_activity_outbox"
        private const val KEY = "events_json"

        /** Serializes read-modify-write updates of the shared preferences file. */
        private val mutex = Mutex()
    }
}
