package app.valrodex.ar

/**
 * Maps stable anchor ids to fixed occlusion slots. The slot count is deliberately
 * small (12 by default).
 *
 * Not thread-safe.
 */
class ArOcclusionSlots(val capacity: Int = 12) {
    /**
     * A null entry marks a free slot.
     */
    private val ids = arrayOfNulls<String>(capacity)

    /** Slots currently assigned. */
    var used = 0
        private set

    /** Returns the existing slot for [id], assigns the first free one, or -1 when full. */
    fun slotFor(id: String): Int {
        // The existing assignment is searched first so an id never holds two slots.
        for (i in 0 until capacity) if (ids[i] == id) return i
        for (i in 0 until capacity) {
            // The lowest free index is reused, so released slots are filled again first.
            if (ids[i] == null) {
                ids[i] = id; used++
                return i
            }
        }
        // When all slots are taken, further ids get no slot.
        return -1
    }

    /** Releases the slot held by [id]; returns the freed slot or -1 if it had none. */
    fun release(id: String): Int {
        for (i in 0 until capacity) {
            if (ids[i] == id) {
                ids[i] = null; used--
                return i
            }
        }
        return -1
    }

    fun clear() {
        for (i in 0 until capacity) ids[i] = null
        used = 0
    }
}
