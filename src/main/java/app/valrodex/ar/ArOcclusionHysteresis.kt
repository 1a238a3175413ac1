package app.valrodex.ar

/**
 * Keeps occluded anchors from flickering: an anchor is *hidden* only when its
 * center ray has been blocked continuously for 250 ms; a hidden anchor is
 * *shown* again only when its ray has been clear for 500 ms.
 *
 * State machine per slot: any flip of the raw signal resets the pending timer,
 * and a raw clear always cancels the pending hide (an unobstructed anchor is
 * never hidden). Timestamps come from the caller so the logic is deterministic
 * under test (plain `Long`, no `android.os.SystemClock`).
 */
class ArOcclusionHysteresis(
    val slots: Int = 12,
) {
    private val hidden = BooleanArray(slots)
    /**
     * Long.MIN_VALUE marks "no pending timer".
     */
    private val occludedSinceMs = LongArray(slots) { Long.MIN_VALUE }
    private val visibleSinceMs = LongArray(slots) { Long.MIN_VALUE }

    fun reset() {
        for (i in 0 until slots) {
            hidden[i] = false
            occludedSinceMs[i] = Long.MIN_VALUE
            visibleSinceMs[i] = Long.MIN_VALUE
        }
    }

    /** Clears one slot back to visible + idle. */
    fun forget(slot: Int) {
        if (slot in 0 until slots) {
            hidden[slot] = false
            occludedSinceMs[slot] = Long.MIN_VALUE
            visibleSinceMs[slot] = Long.MIN_VALUE
        }
    }

    fun isHidden(slot: Int): Boolean = slot in 0 until slots && hidden[slot]

    /**
     * Feed one occlusion sample for [slot] at monotonic time [nowMs]. Returns
     * whether the slot should be SHOWN after this sample (i.e. `!isHidden`).
     * Out-of-range slots are treated as always visible (fail open).
     */
    fun decide(slot: Int, occludedNow: Boolean, nowMs: Long): Boolean {
        if (slot !in 0 until slots) return true
        if (occludedNow) {
            // Any occluded sample cancels a pending show.
            visibleSinceMs[slot] = Long.MIN_VALUE
            if (!hidden[slot]) {
                // A timestamp earlier than the pending start restarts the timer instead of giving
                // a negative elapsed time.
                if (occludedSinceMs[slot] == Long.MIN_VALUE || nowMs < occludedSinceMs[slot]) {
                    occludedSinceMs[slot] = nowMs
                }
                // On a first occluded sample elapsed is 0, so a hide needs at least two samples:
                // for example, occluded at 1000 and still occluded at 1250.
                if (nowMs - occludedSinceMs[slot] >= 250L) {
                    hidden[slot] = true
                }
            }
        } else {
            occludedSinceMs[slot] = Long.MIN_VALUE
            if (hidden[slot]) {
                if (visibleSinceMs[slot] == Long.MIN_VALUE || nowMs < visibleSinceMs[slot]) {
                    visibleSinceMs[slot] = nowMs
                }
                if (nowMs - visibleSinceMs[slot] >= 500L) {
                    hidden[slot] = false
                }
            }
        }
        return !hidden[slot]
    }
}
