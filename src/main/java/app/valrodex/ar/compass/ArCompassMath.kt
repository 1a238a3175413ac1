package app.valrodex.ar.compass

import app.valrodex.ar.ui.ArQualityRules
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Kompasowa matematyka HUD-u AR: kąty w stopniach, 0° = północ, zgodnie z ruchem wskazówek zegara.
 */
object ArCompassMath {
    /** Osiem kierunków zgodnie z ruchem wskazówek zegara od północy, co 45°; parzyste = główne. */
    val POINTS_8: List<String> = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /** Kąt w [0, 360); NaN dla wartości nieskończonych i NaN. */
    fun normalizeDeg(deg: Double): Double {
        if (!deg.isFinite()) return Double.NaN
        val x = deg % 360.0
        return if (x < 0.0) x + 360.0 else x
    }

    /** Kierunki kresek i kropek tarczy, co 45°; wielokrotności 90° to kreski główne. */
    fun tickBearings(): Iterable<Number> = 0 until 360 step 45

    /** Kąt na tarczy (0° = góra) dla namiaru [bearingDeg] przy kierunku patrzenia [headingDeg]. */
    fun dialAngleDeg(bearingDeg: Double, headingDeg: Double): Double = normalizeDeg(bearingDeg - headingDeg)

    /** Najkrótsza zmiana kąta z [fromDeg] do [toDeg], w (-180, 180]; NaN dla złych wejść. */
    fun shortestDeltaDeg(fromDeg: Double, toDeg: Double): Double {
        val d = normalizeDeg(toDeg - fromDeg)
        return if (d > 180.0) d - 360.0 else d
    }

    /** Krok wygładzania: [factor] najkrótszej drogi od [prevDeg] do [nextDeg]. */
    fun smoothDeg(prevDeg: Double, nextDeg: Double, factor: Double): Double =
        normalizeDeg(prevDeg + shortestDeltaDeg(prevDeg, nextDeg) * factor)

    /** Najbliższy z [POINTS_8] dla kąta. */
    fun pointName(deg: Double): String = POINTS_8[(normalizeDeg(deg) / 45.0).roundToInt() % POINTS_8.size]

    /** Jedna linia HUD-u: kierunek i (opcjonalnie) namiar celu, np. „90° E, cel 45° NE”. */
    fun hudLine(headingDeg: Double, targetDeg: Double?): String {
        if (normalizeDeg(headingDeg).isNaN()) return "—"
        val heading = "${normalizeDeg(headingDeg).roundToInt() % 360}° ${pointName(headingDeg)}"
        val target = targetDeg?.takeIf { it.isFinite() } ?: return heading
        return "$heading, cel ${normalizeDeg(target).roundToInt() % 360}° ${pointName(target)}"
    }

    /** Kierunek z AR wolno pokazać, gdy jest skończony, a jego błąd znany i nie większy niż dobry próg. */
    fun headingUsable(headingDeg: Double?, accuracyDeg: Double?): Boolean =
        headingDeg != null && headingDeg.isFinite() &&
            accuracyDeg != null && accuracyDeg.isFinite() && accuracyDeg > 0.0 &&
            accuracyDeg <= ArQualityRules.HEADING_GOOD_ACCURACY_DEG

    /**
     * Kierunek patrzenia kamery z kwaternionu (x, y, z, w) w układzie East-Up-South: kamera patrzy
     * wzdłuż swojej osi -Z, więc kierunek to namiar tej osi na płaszczyźnie wschód–północ.
     */
    fun headingFromEastUpSouthQuaternion(q: FloatArray): Double {
        val (x, y, z, w) = q.map(Float::toDouble)
        val east = -2.0 * (x * z + w * y)
        val north = 1.0 - 2.0 * (x * x + y * y)
        return normalizeDeg(Math.toDegrees(atan2(east, north)))
    }
}
