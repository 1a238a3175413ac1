package app.valrodex.app.ui.map

/**
 * Small bounded queue of emote names for the map puck. When full, the oldest pending signal is
 * dropped to make room for the new one.
 */
object PuckEmoteSignals {
    private const val MAX_PENDING = 4
    private val queue = ArrayDeque<String>()

    @Synchronized
    fun post(name: String) {
        if (name.isBlank()) return
        val q = queue
        // When four are pending, the oldest is dropped, so the queue never exceeds four entries.
        if (q.size >= MAX_PENDING) q.removeFirst()
        q.addLast(name)
    }

    @Synchronized
    fun poll(): String? {
        return queue.removeFirstOrNull()
    }

    @Synchronized
    fun clear() {
        queue.clear()
    }
}
