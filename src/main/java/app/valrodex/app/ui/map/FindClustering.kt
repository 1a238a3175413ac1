package app.valrodex.app.ui.map

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow

/**
 * Klastrowanie niezłapanych znalezisk na siatce, rozbijające się przy
 * zbliżeniu do ulicznego zoomu.
 *
 * Rozmiar komórki to `320 * 2^(14-z)` metrów, więc każde zbliżenie o jeden
 * poziom dzieli bok komórki na pół.
 *
 * **Złapane są wykluczone z klastrowania.** Grid widzi tylko niezłapane;
 * złapane są jedynie zliczane.
 *
 * Od zoomu [CLUSTER_MAX_ZOOM] tryb to `"blocky"`, poniżej — `"clusters"`.
 */
object FindClustering {

    /** Rozmiar komórki siatki w metrach przy zoomie [GRID_ANCHOR_ZOOM]. */
    const val GRID_METERS_AT_ANCHOR = 320.0

    /** Zoom przy którym grid = GRID_METERS_AT_ANCHOR. */
    const val GRID_ANCHOR_ZOOM = 14

    /**
     * Od tego zoomu tryb to `"blocky"`; poniżej — `"clusters"`.
     */
    const val CLUSTER_MAX_ZOOM = 15.0

    /** Od tego zoomu pokazywane są etykiety. */
    const val LABEL_MIN_ZOOM = 16.5

    /**
     * Poniżej tego zoomu złapane nie są rysowane.
     */
    const val DONE_MIN_ZOOM = 17.0

    /**
     * Ile markerów wolno narysować w jednym planie.
     */
    const val MARKER_MAX_DRAW = 40

    /** Szerokość komórki siatki w metrach dla podanego zoomu. */
    fun gridMeters(zoom: Double): Double =
        GRID_METERS_AT_ANCHOR * 2.0.pow((GRID_ANCHOR_ZOOM - zoom))

    /**
     * Tryb renderowania dla zoomu.
     * `"clusters"` — siatka klastrowa; poniżej [CLUSTER_MAX_ZOOM].
     * [FindMarkersPlan.MODE_BLOCKY] — markery; od [CLUSTER_MAX_ZOOM].
     */
    fun mode(zoom: Double): String = when {
        zoom >= CLUSTER_MAX_ZOOM -> FindMarkersPlan.MODE_BLOCKY
        else -> "clusters"
    }

    /**
     * Stabilna siatka wokół środka mapy.
     *
     * @param points lista wszystkich finds (niezależnie od tego, czy już złapane).
     * @param zoom aktualnie widoczny.
     * @param centerLat szerokość geograficzna środka mapy (lngScale).
     * @param collectedIds id finds złapanych przez gracza.
     * @return wynik klastrowania gotowy do narysowania.
     */
    fun cluster(
        points: List<FindPoint>,
        zoom: Double,
        centerLat: Double,
        collectedIds: Set<String> = emptySet(),
    ): FindClusterResult {
        // The cell side halves with each zoom level: zoom 14 gives 320 m, zoom 15 gives 160 m and
        // zoom 13 gives 640 m. Fractional zooms scale smoothly, so zoom 14.5 gives about 226 m.
        val cell = gridMeters(zoom)
        // Longitude degrees shrink with cos(latitude). One scale taken at centerLat is used for
        // every point, so cells are square in meters only near that latitude. At 60° this is about
        // 55,660 m per degree.
        val lngScale = M_PER_DEG_LNG_EQ * cos(Math.toRadians(centerLat))

        val groups = linkedMapOf<String, MutableList<FindPoint>>()
        var skippedCollected = 0
        var skippedInvalid = 0

        for (p in points) {
            // Points with a non-finite coordinate or an empty id are counted as invalid and never
            // reach a cell. This check runs first, so an invalid collected find counts only as
            // invalid.
            if (!p.lat.isFinite() || !p.lng.isFinite() || p.id.isEmpty()) {
                skippedInvalid++
                continue
            }
            if (p.id in collectedIds) {
                // Excluded from clustering entirely.
                skippedCollected++
                continue
            }
            // Points that share a key merge into one cluster.
            val key = cellKey(p.lat, p.lng, cell, lngScale)
            groups.getOrPut(key) { mutableListOf() }.add(p)
        }

        // The cluster position is the mean of its members' coordinates, not the cell centre, so it
        // shifts as members change. Ids are sorted, but names keep insertion order, so the two
        // lists need not line up.
        val clusters = groups.map { (key, members) ->
            val meanLat = members.sumOf { it.lat } / members.size
            val meanLng = members.sumOf { it.lng } / members.size
            FindCluster(
                key,
                meanLat,
                meanLng,
                members.size,
                members.map { it.id }.sorted(),
                members.map { it.name },
            )
        }.sortedWith(compareByDescending<FindCluster> { it.count }.thenBy { it.key })

        // The order is count descending, then key, so the same input always yields the same order.
        // The total counts only valid uncollected finds, and the max is 0 when nothing clustered.
        return FindClusterResult(
            zoom,
            cell,
            mode(zoom),
            clusters,
            clusters.sumOf { it.count },
            skippedCollected,
            skippedInvalid,
            clusters.maxOfOrNull { it.count } ?: 0,
        )
    }

    /**
     * 'lat''lng' w indeks komórki w postaci "x:y".
     */
    private fun cellKey(lat: Double, lng: Double, cellMeters: Double, lngScale: Double): String {
        // floor rounds negative values down, so cells on either side of zero stay distinct. For
        // example, -0.3 cells gives -1, not 0. At latitude 0 and zoom 14, lng 0.01 gives 1113.2 m
        // / 320 = 3.48, so x is 3.
        val cellX = floor(lng * lngScale / cellMeters).toLong()
        val cellY = floor(lat * M_PER_DEG_LAT / cellMeters).toLong()
        return "$cellX:$cellY"
    }

    /**
     * Meters per degree of latitude is kept constant. Longitude uses the equatorial value scaled
     * by lngScale.
     */
    private const val M_PER_DEG_LAT = 110_540.0
    private const val M_PER_DEG_LNG_EQ = 111_320.0

    /**
     * Ile metrów przypada na piksel (kafel 512 px) na danym zoomie i szerokości geograficznej.
     */
    fun metersPerPixel(zoom: Double, latitudeDeg: Double): Double =
        cos(Math.toRadians(latitudeDeg)) * 2.0 * PI * 6_378_137.0 / (2.0.pow(zoom) * 512.0)

}
