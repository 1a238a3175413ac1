package app.valrodex.core.geo

import app.valrodex.core.settings.TravelMode
import kotlin.math.roundToInt

/**
 * Temps de trajet = temps de déplacement + temps d'arrêt par étape intermédiaire.
 */
object TravelTimeEstimator {
    /** Temps d'arrêt par étape intermédiaire, en minutes. */
    const val STOP_DWELL_MINUTES = 3

    /**
     * Getters, so the speed is read from TravelMode on each access.
     */
    val FOOT_MPS: Double get() = TravelMode.FOOT.metersPerSecond
    val BIKE_MPS: Double get() = TravelMode.BIKE.metersPerSecond

    /**
     * @param durationSecondsFoot durée du tracé à pied (sec).
     * @param stopCount nombre d'étapes intermédiaires (arrêts), une valeur négative compte comme 0.
     * @return minutes entières, hors temps d'arrêt si [stopCount] est null ; null si aucune estimation possible.
     */
    fun minutes(
        distanceMeters: Double?,
        durationSecondsFoot: Double?,
        mode: TravelMode,
        estimatedMinutesFoot: Int? = null,
        stopCount: Int? = null,
    ): Int? {
        // Example: a base of 12 with stopCount 2 gives 12 + 2 × 3 = 18.
        val base = travelMinutes(distanceMeters, durationSecondsFoot, mode, estimatedMinutesFoot)
            ?: return null
        if (stopCount == null) return base
        val dwell = stopCount.coerceAtLeast(0) * STOP_DWELL_MINUTES
        return base + dwell
    }

    /** Minutes pour parcourir la distance à la vitesse du mode, au moins 1. */
    fun minutesForDistance(distanceMeters: Double, mode: TravelMode): Int {
        val seconds = distanceMeters / mode.metersPerSecond
        // Example: 900 m at 1.5 m/s is 600 s, which gives 10 min. Very short distances are floored
        // at 1.
        return (seconds / 60.0).roundToInt().coerceAtLeast(1)
    }

    private fun travelMinutes(
        distanceMeters: Double?,
        durationSecondsFoot: Double?,
        mode: TravelMode,
        estimatedMinutesFoot: Int?,
    ): Int? {
        // On foot, the routed duration wins over distance, then the estimate.
        if (mode == TravelMode.FOOT) {
            if (durationSecondsFoot != null) {
                return (durationSecondsFoot / 60.0).roundToInt().coerceAtLeast(1)
            }
            if (estimatedMinutesFoot != null) {
                return estimatedMinutesFoot.coerceAtLeast(1)
            }
        }
        // A distance of zero or less falls through to scaling the walking time.
        if (distanceMeters != null && distanceMeters > 0) {
            return minutesForDistance(distanceMeters, mode)
        }
        // On foot with no duration, no estimate and no positive distance, nothing can be
        // estimated.
        if (mode == TravelMode.FOOT) return null
        val footMinutes = durationSecondsFoot?.let { (it / 60.0).roundToInt() } ?: estimatedMinutesFoot
            ?: return null
        // Walking time is scaled by the speed ratio. For a mode twice as fast, 20 min becomes 10.
        val ratio = TravelMode.FOOT.metersPerSecond / mode.metersPerSecond
        return (footMinutes * ratio).roundToInt().coerceAtLeast(1)
    }

    /** Distance formatée pour l'affichage (m ou km). */
    fun formatDistanceMeters(meters: Double): String =
        if (meters < 1000) "${meters.roundToInt()} m"
        else "${((meters / 100.0).roundToInt() / 10.0)} km"
}
