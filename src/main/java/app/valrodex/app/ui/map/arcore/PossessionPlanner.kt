/*
 * Picks a possession plan from an AR entry state, with no side effects.
 */
package app.valrodex.app.ui.map.arcore

object PossessionPlanner {
    fun planFor(entry: ArEntry, hasArcoreIntent: Boolean): PossessionPlan =
        when (entry) {
            ArEntry.IDLE -> PossessionPlan.NONE
            ArEntry.OPEN_2D -> PossessionPlan.CAMERA_2D
            // Asking for ARCore without an ARCore intent falls back to CAMERA_2D, not NONE.
            ArEntry.OPEN_ARCORE ->
                if (hasArcoreIntent) PossessionPlan.ARCORE else PossessionPlan.CAMERA_2D
        }
}
