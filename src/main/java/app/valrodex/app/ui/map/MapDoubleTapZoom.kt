package app.valrodex.app.ui.map

object MapDoubleTapZoom {
    // Zoom speed while holding, in zoom levels per second.
    const val RATE_LEVELS_PER_SEC = 1.6
    const val TICK_MS = 32L
    const val HOLD_MS = 450L
    const val MOVE_BUDGET_PX = 24f

    // Level change per tick, not a velocity: 320ms of holding slides 0.512 levels.
    const val STEP = RATE_LEVELS_PER_SEC * (TICK_MS / 1000.0)

    enum class Half { TOP, BOTTOM }

    fun halfOf(tapY: Float, viewHeightPx: Int): Half =
        if (tapY < viewHeightPx / 2f) Half.TOP else Half.BOTTOM

    /**
     * [tapY] measured from the top of a [viewHeightPx]-tall map. Top half zooms in. A view without
     * height leaves the zoom unchanged.
     */
    fun targetZoom(currentZoom: Double, tapY: Float, viewHeightPx: Int, minZoom: Double, maxZoom: Double): Double {
        // Also keeps the half test from putting every tap in the bottom half.
        if (viewHeightPx <= 0) return currentZoom
        // Each tap moves by one tick's step. A tap exactly at mid-height counts as the bottom
        // half.
        val delta = if (halfOf(tapY, viewHeightPx) == Half.TOP) STEP else -STEP
        // Swapped bounds are put in order first, because coerceIn throws when min exceeds max.
        return (currentZoom + delta).coerceIn(minOf(minZoom, maxZoom), maxOf(minZoom, maxZoom))
    }

    /** A press triggers zooming once held for [HOLD_MS] without moving more than [MOVE_BUDGET_PX]. */
    fun holdTriggersZoom(heldMs: Long, movedPx: Float): Boolean =
        heldMs >= HOLD_MS && movedPx <= MOVE_BUDGET_PX
}
