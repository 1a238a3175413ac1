package app.valrodex.app.ui.arcam

import app.valrodex.app.ui.map.puck3d.FindMarkerGeometry
import app.valrodex.app.ui.map.puck3d.RouteMarkerGeometry

/**
 * Hedef türü için işaret modeli; kutular [FindMarkerGeometry] ve [RouteMarkerGeometry]'den alınır.
 * POINT için model boştur.
 */
fun arCamMarkerModel(kind: ArCamTargetKind): List<ArCamScene.Box> = when (kind) {
    ArCamTargetKind.FIND -> FindMarkerGeometry.boxes(collected = false).map { it.toSceneBox() }
    ArCamTargetKind.NEXT_STOP -> RouteMarkerGeometry.boxes("next").map { it.toSceneBox() }
    ArCamTargetKind.ROUTE_STOP -> RouteMarkerGeometry.boxes("stop").map { it.toSceneBox() }
    ArCamTargetKind.ROUTE_START -> RouteMarkerGeometry.boxes("start").map { it.toSceneBox() }
    ArCamTargetKind.POINT -> emptyList()
}

private fun FindMarkerGeometry.Box.toSceneBox(): ArCamScene.Box =
    ArCamScene.Box(cx, cy, cz, sx, sy, sz, colorHex)

/**
 * [ArCamScene] için sahne hedeflerini üretir: modeli olan ve 120 m içindeki hedefler,
 * önceliğe ve sonra mesafeye göre sıralanır; en fazla [MAX_TARGETS] tanesi alınır.
 */
fun buildArCamSceneTargets(fix: ArCamFix?, targets: List<ArCamTarget>): List<ArCamScene.Target> {
    // Non-finite coordinates would make the offsets meaningless, so the whole list is dropped.
    if (fix == null || !fix.lat.isFinite() || !fix.lng.isFinite()) return emptyList()
    return targets.mapNotNull { t ->
        if (!t.lat.isFinite() || !t.lng.isFinite()) return@mapNotNull null
        // POINT has an empty model, so point targets never reach the scene.
        val model = arCamMarkerModel(t.kind).ifEmpty { return@mapNotNull null }
        val (east, north) = ArCamScene.offsetMeters(fix.lat, fix.lng, t.lat, t.lng)
        val mag = kotlin.math.hypot(east, north)
        // Uses the flat east/north offset; exactly 120 m is kept.
        if (mag > 120.0) return@mapNotNull null
        // Priority sorts first, so a farther next stop beats a nearer find marker.
        Triple(priority(t.kind), mag, ArCamScene.Target(t.name, east, north, model))
    }
        .sortedWith(compareBy({ it.first }, { it.second }))
        .take(MAX_TARGETS)
        .map { it.third }
}

/** Sahne önceliği; küçük değer önce gelir. */
fun priority(kind: ArCamTargetKind): Int = when (kind) {
    ArCamTargetKind.FIND -> 3
    ArCamTargetKind.NEXT_STOP -> 0
    ArCamTargetKind.ROUTE_STOP -> 2
    ArCamTargetKind.ROUTE_START -> 1
    ArCamTargetKind.POINT -> 4
}

/**
 * The cap applies after sorting, so the lowest-priority and farthest targets are cut.
 */
private const val MAX_TARGETS = 4
