/*
 * Builds ProximityKeys from the pair's first value, the active run's id and current stop position,
 * and the pair's second value.
 */
package app.valrodex.app.ui.map

fun proximityKeysFrom(
    dto: app.valrodex.core.model.UserStatsDto?,
    arState: Pair<String?, String?>,
): ProximityKeys {
    // A run counts only while its status is "active"; otherwise both run fields are null.
    val run = dto?.activeRun?.takeIf { it.status == "active" }
    return ProximityKeys(
        arState.first,
        run?.id,
        run?.currentStopPosition,
        arState.second,
    )
}
