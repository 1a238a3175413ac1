package app.valrodex.app.ui.map.npc

import app.valrodex.core.geo.Geo
import app.valrodex.core.geo.LatLng

/**
 * Trasa NPC: polilinia zamknięta, długość i skumulowana geometria do
 * interpolacji pozycji po drodze. Czysta geometria — nie wie, kiedy NPC
 * ma się poruszać. Trasy porównuje się po `version`.
 */
class NpcRoute private constructor(
    val version: String,
    val points: List<LatLng>,
    private val segmentMeters: DoubleArray,
    private val cumulativeMeters: DoubleArray,
    /** Długość zamkniętej pętli (z domknięciem last → first). */
    val meters: Double,
) {
    val pointCount: Int get() = points.size

    /**
     * Pozycja + bearing NPC po zamkniętej trasie. [offsetMeters] zawijane po
     * pętli; `null`, gdy trasa zdegenerowana.
     */
    fun pose(offsetMeters: Double): NpcPose? {
        if (points.size < 2 || meters <= 0.0) return null
        val phase = npcWrapPhase(offsetMeters, meters)
        val i = segmentIndexAt(phase)
        val segLen = segmentMeters[i]
        // Zero-length segments (repeated points) give t = 0. The clamp absorbs rounding that puts
        // phase just past the segment end.
        val t = if (segLen > 0.0) ((phase - cumulativeMeters[i]) / segLen).coerceIn(0.0, 1.0) else 0.0
        val a = points[i]
        // Modulo makes the last segment close the loop back to the first point.
        val b = points[(i + 1) % points.size]
        return NpcPose(
            lat = a.lat + (b.lat - a.lat) * t,
            lng = a.lng + (b.lng - a.lng) * t,
            bearingDeg = npcBearingDeg(a, b),
        )
    }

    /** Indeks segmentu, w którym leży [phase] (wyszukiwanie binarne po skumulowanych długościach). */
    private fun segmentIndexAt(phase: Double): Int {
        var lo = 0
        var hi = segmentMeters.size - 1
        while (lo < hi) {
            // Rounding mid up means lo = mid always advances; rounding down would loop forever
            // once hi = lo + 1.
            val mid = (lo + hi + 1) / 2
            // Finds the last segment starting at or before phase. For example, lengths 10, 20, 30
            // give starts 0, 10, 30, so phase 25 lands in segment 1.
            if (cumulativeMeters[mid] <= phase) lo = mid else hi = mid - 1
        }
        return lo
    }

    override fun toString() = "NpcRoute($version, ${points.size} pkt, ${meters.roundTo1()} m)"

    private fun Double.roundTo1() = (Math.round(this * 10) / 10.0).toString()

    companion object {
        /**
         * Buduje trasę z surowych punktów; `null`, gdy po odrzuceniu (0,0)/NaN/∞
         * zostaje < 2 punkty lub zerowa pętla. Domknięcie last → first jest
         * liczone, nie wstawiane jako duplikat końca polilinii.
         */
        fun of(version: String, rawPoints: List<LatLng>): NpcRoute? {
            // Odrzuć uszkodzone wierzchołki: NaN/∞ oraz (0,0).
            val points = rawPoints.filter { it.lat.isFinite() && it.lng.isFinite() && !(it.lat == 0.0 && it.lng == 0.0) }
            if (points.size < 2) return null
            val segmentMeters = DoubleArray(points.size)
            val cumulativeMeters = DoubleArray(points.size)
            var total = 0.0
            for (i in points.indices) {
                // Start offset of segment i, stored before its own length is added.
                cumulativeMeters[i] = total
                val a = points[i]
                val b = points[(i + 1) % points.size]
                val len = Geo.distanceMeters(a, b)
                segmentMeters[i] = len
                total += len
            }
            if (total <= 0.0) return null
            return NpcRoute(version, points, segmentMeters, cumulativeMeters, total)
        }
    }
}
