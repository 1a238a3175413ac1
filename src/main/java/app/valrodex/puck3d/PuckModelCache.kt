package app.valrodex.puck3d

/** Lightweight LRU cache for decoded 3D models.
 *
 * Pure object logic (no Android). The cache never decodes models itself — it delegates loading
 * to the `loader` function given at construction; on a cache miss it fetches and remembers the result.
 * On overflow, it evicts the key used longest ago.
 */
class PuckModelCache<K : Any, V : Any>(
    val capacity: Int,
    private val loader: (K) -> V,
) {
    init {
        require(capacity >= 1) { "pojemność cache musi być ≥ 1 (jest $capacity)" }
    }
    /**
     * Access order means every lookup through entries[key], including peek and replacing put,
     * moves that key to the end; containsKey does not.
     */
    private val entries = LinkedHashMap<K, V>(capacity, 0.75f, /* accessOrder */ true)

    var hits = 0L; private set
    var misses = 0L; private set
    var evictions = 0L; private set
    val size: Int get() = entries.size

    /** Returns the cached value for [key], loading (and caching) it on a miss. */
    operator fun get(key: K): V {
        // Values are non-null (V : Any), so a null lookup always means the key is absent.
        entries[key]?.let { hits++; return it }
        // If the loader throws, this miss stays counted but nothing is cached and loads is not
        // incremented.
        misses++
        val loaded = loader(key); loads++
        put(key, loaded)
        return loaded
    }

    /** Returns a cached value without inserting it or changing hit/miss stats. */
    fun peek(key: K): V? = entries[key]

    fun containsKey(key: K): Boolean = entries.containsKey(key)

    /** Inserts a value directly (bypassing the loader). A repeat of an existing key only replaces it. */
    fun put(key: K, value: V) {
        // Replacing an existing key never evicts and leaves size unchanged.
        if (key in entries) { entries[key] = value; return }
        // Evicting before inserting keeps size at or below capacity; capacity ≥ 1 guarantees there
        // is a key to remove.
        if (entries.size >= capacity) {
            // With accessOrder=true the eldest entry is the least recently used.
            val eldest = entries.keys.firstOrNull()
            if (eldest != null) { entries.remove(eldest); evictions++ }
        }
        entries[key] = value
    }

    /** Cached keys from least to most recently used. */
    fun keysByRecency(): List<K> = entries.keys.toList()

    /**
     * Hit, miss, load and eviction counters are kept; only the entries are dropped.
     */
    fun clear() { entries.clear() }

    var loads = 0L; private set

    fun stats(): ModelCacheStats =
        ModelCacheStats(capacity = capacity, size = entries.size,
                        hits = hits, misses = misses, loads = loads, evictions = evictions)
}
