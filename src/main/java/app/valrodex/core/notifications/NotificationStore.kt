package app.valrodex.core.notifications

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local persistence for the in-app notification feed: which entries the user has
 * seen ([readIds]) and the set of entries already known ([entries]), so the inbox
 * survives refresh/restart.
 *
 * Backed by SharedPreferences string sets; exposed as hot [StateFlow]s so observers
 * react without polling.
 */
class NotificationStore(context: Context) {

    /**
     * The application context is held so the store doesn't keep the caller's Activity or Service
     * alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both flows start from whatever is already persisted, read synchronously when the store is
     * constructed.
     */
    private val _readIds = MutableStateFlow(readIds())
    private val _entries = MutableStateFlow(knownEntries())

    /** Ids of the notifications the user has opened. */
    val readIds: StateFlow<Set<String>> = _readIds.asStateFlow()

    /** Encoded entries already known about. */
    val entries: StateFlow<Set<String>> = _entries.asStateFlow()

    /** Mark these notification ids as read (no-op for ids already read). */
    fun markRead(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val next = _readIds.value + ids
        // If the union is no larger than before, every id was already read, so nothing is written
        // and the flow doesn't emit.
        if (next.size == _readIds.value.size) return // nothing new
        // A fresh HashSet is persisted, so the set held by the flow isn't the one handed to
        // SharedPreferences; apply() writes asynchronously.
        prefs.edit().putStringSet(KEY_READ_IDS, HashSet(next)).apply()
        _readIds.value = next
    }

    /** Remember these encoded entries so they outlive refresh. */
    fun rememberEntries(encoded: Collection<String>) {
        if (encoded.isEmpty()) return
        val next = _entries.value + encoded
        // Same rule as markRead: entries already known cause no write and no emission.
        if (next.size == _entries.value.size) return
        prefs.edit().putStringSet(KEY_ENTRIES, HashSet(next)).apply()
        _entries.value = next
    }

    fun isRead(id: String): Boolean = id in _readIds.value

    private fun readIds(): Set<String> =
        prefs.getStringSet(KEY_READ_IDS, emptySet()).orEmpty().toSet()

    private fun knownEntries(): Set<String> =
        prefs.getStringSet(KEY_ENTRIES, emptySet()).orEmpty().toSet()

    private companion object {
        const val PREFS = "valrodex_notifications"
        const val KEY_READ_IDS = "read_ids"
        const val KEY_ENTRIES = "entries"
    }
}
