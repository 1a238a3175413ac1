package app.valrodex.app.ui.map

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * snapshot markerów do wykreślenia.
 *
 * - `markers` to posortowany podzbiór jeszcze nie złapanych punktów z klastrów,
 *   od najbliższego środkowi niezłapanych.
 * - Zoom ≥ [FindClustering.DONE_MIN_ZOOM]: `fadedCollected` zawiera złapane
 *   finds (bez aktualnie wybranego).
 */
data class FindMarkersPlan(
    val zoom: Double,
    val mode: String,
    // Uncollected finds to draw.
    val markers: List<FindPoint>,
    // Clusters to draw.
    val clusters: List<FindCluster> = emptyList(),
    // Collected finds, only from DONE_MIN_ZOOM.
    val fadedCollected: List<FindPoint>,
    // Find currently focused; drawn in addition to the other lists.
    val focused: FindPoint? = null,
    val drawnTotal: Int,
) {
    val drawsClusters: Boolean get() = clusters.isNotEmpty()

    val focusedId: String? get() = focused?.id

    /** All [FindPoint]s the plan asks the renderer to paint. */
    val drawn: List<FindPoint>
        get() = markers + fadedCollected + listOfNotNull(focused)

    companion object {
        const val MODE_BLOCKY = "blocky"

        /**
         * Build a fresh plan for [zoom] given the current [points] and
         * [collectedIds].
         */
        fun of(
            points: List<FindPoint>,
            zoom: Double,
            collectedIds: Set<String> = emptySet(),
            labelsZoom: Double = FindClustering.LABEL_MIN_ZOOM,
            focusedId: String? = null,
        ): FindMarkersPlan {
            // Clustering uses the mean latitude of every finite-latitude point, collected ones
            // included. The distance sort below uses the centroid of uncollected finds only.
            val clustering = FindClustering.cluster(
                points = points,
                zoom = zoom,
                centerLat = centerLatOf(points),
                collectedIds = collectedIds,
            )

            val validPoints = points.filter {
                it.lat.isFinite() && it.lng.isFinite()
            }
            // The focused find may be collected or uncollected. It is left out of both
            // fadedCollected and markers, so it is drawn exactly once. An unmatched focusedId
            // gives null.
            val focused = validPoints.firstOrNull { it.id == focusedId }
            // Collected finds are listed only from DONE_MIN_ZOOM; below that zoom the list is
            // empty.
            val fadedCollected = validPoints.filter {
                it.id in collectedIds && it.id != focusedId
            }.let { if (zoom >= FindClustering.DONE_MIN_ZOOM) it else emptyList() }
            val uncollected = validPoints.filter { it.id !in collectedIds }
            val (centerLat, centerLng) = centroid(uncollected)

            // Only clustered points can become markers, so collected and invalid finds never
            // appear here. If an id occurs more than once, distinctBy keeps its first point.
            val selectedIds = clustering.clusters.flatMap { cluster ->
                points.filter { it.id in cluster.ids }
            }.distinctBy { it.id }

            // Markers are ordered nearest to the centroid first, with ties broken by id. Only the
            // first MARKER_MAX_DRAW (40) are kept, and the rest are dropped.
            val markers = selectedIds
                .filter { it.id != focusedId }
                .sortedWith(
                    compareBy<FindPoint> { distanceMeters(it, centerLat, centerLng) }
                        .thenBy { it.id },
                )
                .take(FindClustering.MARKER_MAX_DRAW)

            // drawnTotal counts every clustered find, including those cut off by the marker cap.
            return FindMarkersPlan(
                zoom = zoom,
                mode = MODE_BLOCKY,
                markers = markers,
                // The layer draws clusters instead of markers, so they are passed only below
                // CLUSTER_MAX_ZOOM.
                clusters = if (clustering.mode == MODE_BLOCKY) emptyList() else clustering.clusters,
                fadedCollected = fadedCollected,
                focused = focused,
                drawnTotal = clustering.points,
            )
        }

        /**
         * Centroid of the given finds. Fallback returns
         * Warsaw center.
         */
        private fun centroid(points: List<FindPoint>): Pair<Double, Double> {
            // With no uncollected finds, distances are measured from this fixed fallback centre.
            if (points.isEmpty()) return 52.23 to 21.01
            return points.map { it.lat }.average() to points.map { it.lng }.average()
        }

        /**
         * Meters from `point` to a center coordinate, using the same
         * flat-earth approximation as [FindClustering].
         */
        fun distanceMeters(point: FindPoint, lat: Double, lng: Double): Double {
            val m_per_deg_lat = 110_540.0
            val dy = (point.lat - lat) * m_per_deg_lat
            // Longitude is scaled by cos of the centre latitude only. At lat 60, 0.01° of
            // longitude is about 557 m.
            val dx = (point.lng - lng) * 111_320.0 * cos(Math.toRadians(lat))
            return sqrt(dx * dx + dy * dy)
        }

        private fun centerLatOf(points: List<FindPoint>): Double {
            val valid = points.filter { it.lat.isFinite() }
            // This is the same fallback latitude that centroid uses when no latitude is finite.
            if (valid.isEmpty()) return 52.23
            return valid.map { it.lat }.average()
        }

        /**
         * Bearing in degrees from the center to [point]: zero = north,
         * positive toward east.
         */
        fun bearingDeg(point: FindPoint, lat: Double, lng: Double): Double {
            val dy = point.lat - lat
            // Scaling the longitude difference makes degrees comparable on both axes. atan2(dx,
            // dy) gives 0 for north, 90 for east and -90 for west, within -180..180.
            val dx = (point.lng - lng) * cos(Math.toRadians(lat))
            return Math.toDegrees(atan2(dx, dy))
        }

        /**
         * True when labels should show.
         */
        fun showLabels(zoom: Double): Boolean = zoom >= FindClustering.LABEL_MIN_ZOOM
    }
}
