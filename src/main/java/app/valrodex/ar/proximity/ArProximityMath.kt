package app.valrodex.ar.proximity

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Kształt impulsu zbliżeniowego. */
object ArProximityMath {

    /** Zasięg, powyżej którego impuls milknie. */
    const val RANGE_M = 100.0

    /** Od tego dystansu w dół impuls jest najszybszy i najgłośniejszy. */
    const val NEAREST_M = 3.0

    /** Zasięg wyjścia dla już aktywnego impulsu (histereza względem [RANGE_M]). */
    const val LEAVE_RANGE_M = 110.0

    /** Najwolniejszy i najszybszy odstęp impulsów. */
    const val SLOWEST_INTERVAL_MS = 12_000L
    const val FASTEST_INTERVAL_MS = 2_000L

    /** Wykładnik < 1: pilność rośnie już z daleka szybciej niż liniowo. */
    private const val URGENCY_EXPONENT = 0.6

    /** Głośność na krańcu zasięgu i tuż przy celu. */
    const val MIN_VOLUME = 0.25f
    const val MAX_VOLUME = 0.9f

    /** Od tego kąta pan jest centrowany — cel jest z tyłu. */
    const val BEHIND_PAN_CUTOFF_DEG = 120.0

    /** Ograniczenie kąta podniesienia przy liczeniu punktu na krawędzi. */
    const val MAX_ELEVATION_DEG = 60.0

    /** Poniżej tej rozpiętości punkt wraca do kierunku na horyzoncie. */
    private const val MIN_RING_SPAN = 1e-3

    /** Wzmocnienie podniesienia w punkcie na krawędzi. */
    const val ELEVATION_GAIN = 1.0

    const val MIN_VIBRATION_MS = 25L
    const val MAX_VIBRATION_MS = 70L

    /** Wylicza impuls z dystansu i kątów; poza zasięgiem zwraca [ArProximityPulse.Silent]. */
    fun plan(
        distanceMeters: Double?,
        relativeAngleDeg: Double?,
        wasActive: Boolean = false,
        relativeElevationDeg: Double? = null,
    ): ArProximityPulse {
        // A null, NaN, infinite or negative distance is silent.
        val d = distanceMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return ArProximityPulse.Silent
        val ceiling = if (wasActive) LEAVE_RANGE_M else RANGE_M
        // wasActive raises the cut-off to LEAVE_RANGE_M, so a target hovering near 100 m does not
        // switch the pulse on and off every update. Between 100 and 110 m urgency clamps to 0.
        if (d > ceiling) return ArProximityPulse.Silent

        // Pilność: 0 na RANGE_M, 1 od NEAREST_M w dół.
        val urgency = ((RANGE_M - d) / (RANGE_M - NEAREST_M).coerceAtLeast(1e-6))
            .coerceIn(0.0, 1.0)
            .pow(URGENCY_EXPONENT)
        // Example for d = 50: urgency is (100 - 50) / 97 ≈ 0.515, and 0.515^0.6 ≈ 0.672. Interval
        // is 12000 - 10000·0.672 ≈ 5280 ms, and volume is 0.25 + 0.65·0.672 ≈ 0.687.
        val interval = (SLOWEST_INTERVAL_MS - (SLOWEST_INTERVAL_MS - FASTEST_INTERVAL_MS) * urgency)
            .toLong().coerceIn(FASTEST_INTERVAL_MS, SLOWEST_INTERVAL_MS)
        val volume = (MIN_VOLUME + (MAX_VOLUME - MIN_VOLUME) * urgency).toFloat()
        val pan = panFor(relativeAngleDeg)
        return ArProximityPulse(
            active = true,
            intervalMs = interval,
            volume = volume,
            pan = pan,
            distanceMeters = d,
            relativeAngleDeg = relativeAngleDeg?.takeIf { it.isFinite() },
            relativeElevationDeg = relativeElevationDeg?.takeIf { it.isFinite() },
        )
    }

    /** Kąt poziomy celu względem kierunku kamery, w (-180, 180]; >0 = cel na prawo.
     *  Null przy nieskończonych lub NaN wejściach. */
    fun relativeAngleDeg(targetBearingDeg: Double, headingDeg: Double): Double? {
        if (!targetBearingDeg.isFinite() || !headingDeg.isFinite()) return null
        // Kotlin % keeps the dividend's sign, so rel starts in (-360, 360), and the shifts below
        // bring it into (-180, 180]. Example: bearing 10 and heading 350 give -340, then 20.
        var rel = (targetBearingDeg - headingDeg) % 360.0
        if (rel > 180.0) rel -= 360.0
        if (rel <= -180.0) rel += 360.0
        if (rel == -180.0) rel = 180.0
        return rel
    }

    /** Punkt na krawędzi kwadratu [-1, 1] w kierunku celu. Brak kąta -> (0, 1).
     *  Zwraca `(x, y)`, bezwymiarowe. */
    fun edgePoint(relativeAngleDeg: Double?, elevationDeg: Double? = null): Pair<Float, Float> {
        val rel = relativeAngleDeg?.takeIf { it.isFinite() } ?: return Pair(0f, 1f)
        val rad = Math.toRadians(rel)
        val ex = sin(rad)
        var ey = -cos(rad) // 0 = wprost, więc wzrost kąta = w prawo
        elevationDeg?.takeIf { it.isFinite() }?.let { e ->
            val el = e.coerceIn(-MAX_ELEVATION_DEG, MAX_ELEVATION_DEG)
            // Positive elevation lowers y, toward the top edge. The ±60° clamp limits the shift to
            // about ±0.87.
            ey -= sin(Math.toRadians(el)) * ELEVATION_GAIN // up = smaller y
        }
        // Dividing by the larger component puts the point on the square's border. For 45° the
        // point (0.707, -0.707) becomes (1, -1).
        val span = maxOf(abs(ex), abs(ey))
        // This avoids dividing by a near-zero span. The fallback ignores elevation.
        if (span < MIN_RING_SPAN) {
            // Cel prawie wprost nad/pod głową: wróć do kierunku na horyzoncie.
            val rRad = Math.toRadians(rel)
            return Pair(sin(rRad).toFloat(), -cos(rRad).toFloat())
        }
        return Pair((ex / span).toFloat(), (ey / span).toFloat())
    }

    /** Długość wibracji od dalekiego ([MIN_VIBRATION_MS]) do bliskiego ([MAX_VIBRATION_MS]) celu.
     *  Nieaktywny impuls -> 0. */
    fun vibrationMs(pulse: ArProximityPulse): Long {
        if (!pulse.active) return 0L
        // Urgency comes back linearly from the interval, so the exponent is already applied. 5280
        // ms gives 0.672, which gives 25 + 45·0.672 ≈ 55 ms.
        val urgency = ((SLOWEST_INTERVAL_MS - pulse.intervalMs).toDouble() /
            (SLOWEST_INTERVAL_MS - FASTEST_INTERVAL_MS)).coerceIn(0.0, 1.0)
        return (MIN_VIBRATION_MS + (MAX_VIBRATION_MS - MIN_VIBRATION_MS) * urgency).toLong()
            .coerceIn(MIN_VIBRATION_MS, MAX_VIBRATION_MS)
    }

    /** Pan stereo z kąta względnego (>0 = prawo) w [-1, 1]; cel z tyłu daje 0. */
    fun panFor(relativeAngleDeg: Double?): Float {
        val rel = relativeAngleDeg?.takeIf { !it.isNaN() && !it.isInfinite() } ?: return 0f
        // Without this cutoff, sin would fold a rear target back toward centre, e.g. 150° gives
        // 0.5.
        if (abs(rel) >= BEHIND_PAN_CUTOFF_DEG) return 0f
        return sin(Math.toRadians(rel)).toFloat().coerceIn(-1f, 1f)
    }

    /** Rozkład głośności na kanały metodą stałej mocy. Zwraca `(lewy, prawy)` w 0..1. */
    fun channelGains(volume: Float, pan: Float): Pair<Float, Float> {
        val v = volume.coerceIn(0f, 1f)
        val p = pan.coerceIn(-1f, 1f)
        // Constant power: left² + right² = volume² for any pan. Pan 0 gives about 0.707·volume on
        // each side.
        val angle = (p + 1f) * (PI / 4.0).toFloat() // [-1,1] -> [0, pi/2]
        return Pair((v * cos(angle)).coerceIn(0f, 1f), (v * sin(angle)).coerceIn(0f, 1f))
    }
}
