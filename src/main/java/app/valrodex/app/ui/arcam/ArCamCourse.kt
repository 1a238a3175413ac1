package app.valrodex.app.ui.arcam

/**
 * Stan kursu trzymany przez całą sesję — pamięta ostatni znany kurs
 * między kolejnymi wyliczeniami HUD.
 */
class ArCamCourse {
    private var lastCourseDeg: Double? = null

    fun hud(fix: ArCamFix?, targets: List<ArCamTarget>, maxMeters: Double = 2000.0): ArCamHudState {
        // The last known course is passed in so the HUD can fall back to it when the fix gives
        // none.
        val state = ArCamMath.hud(fix, targets, lastCourseDeg, maxMeters)
        // A null course never clears the memory; only reset() does.
        state.courseDeg?.let { lastCourseDeg = it } // zapamiętaj tylko znany kurs
        return state
    }

    fun reset() { lastCourseDeg = null }
}
