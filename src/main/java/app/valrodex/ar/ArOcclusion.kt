/*
 * Holds the budgets, timing thresholds and Polish status lines for hiding AR markers behind
 * building geometry. It also has pure throttling checks that callers run before costly work. The
 * caller stores the last build and test timestamps and passes them in with the current time. The
 * caller also sets the dirty flag.
 */
package app.valrodex.ar

object ArOcclusion {
    const val GEOMETRY_REBUILD_MIN_MS = 2000L
    const val MAX_BUILDINGS = 64
    const val MAX_MARKERS_TESTED = 12
    const val MAX_TRIANGLES = 40_000
    const val MAX_TRIANGLES_PER_BUILDING = 6000
    const val NO_GEOMETRY_LINE = "okluzja: brak geometrii budynków"
    const val RAY_MARGIN_M = 0.5f
    const val SHOW_AFTER_MS = 500L
    const val HIDE_AFTER_MS = 250L
    const val TEST_INTERVAL_MS = 100L
    /**
     * shouldTest compares with this sentinel before subtracting. Subtracting Long.MIN_VALUE from a
     * positive nowMs overflows to a negative value, so the interval check alone would never pass.
     */
    const val UNSET_MS = Long.MIN_VALUE

    fun hiddenLine(
        hidden: Int,
        tested: Int,
    ): String = "okluzja: ukryte $hidden z $tested"

    fun geometryLine(
        buildings: Int,
        triangles: Int,
        geometryModeEnabled: Boolean,
    ): String =
        when {
            // Counts are shown only when both are positive. Otherwise the text depends on whether
            // geometry mode was enabled.
            buildings > 0 && triangles > 0 ->
                "okluzja: geometria budynków $buildings, trójkątów $triangles"
            geometryModeEnabled ->
                "okluzja: brak geometrii budynków"
            else ->
                "okluzja: brak geometrii budynków (ARCore nie dał trybu geometrii)"
        }

    /** Przebudowa tylko gdy dane są nieaktualne i minął minimalny odstęp (ujemny czas = jeszcze nie budowano). */
    fun shouldRebuildGeometry(
        lastBuildMs: Long,
        nowMs: Long,
        dirty: Boolean,
    ): Boolean {
        if (!dirty) return false
        // Any negative value counts as "never built", so UNSET_MS also forces the first build.
        if (lastBuildMs < 0L) return true
        // For example, with a last build at 1000 ms, a call at 2500 ms returns false and a call at
        // 3000 ms returns true.
        return nowMs - lastBuildMs >= GEOMETRY_REBUILD_MIN_MS
    }

    fun shouldTest(
        lastTestMs: Long,
        nowMs: Long,
    ): Boolean = lastTestMs == UNSET_MS || nowMs - lastTestMs >= TEST_INTERVAL_MS

    /** Punkt celu na połowie wysokości modelu. */
    fun targetHeightMeters(scaleUnits: Float): Float = scaleUnits * 0.5f
}
