package app.valrodex.app.ui.map

import androidx.compose.ui.graphics.Color
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto

// Map marker and line colors.
val ColorRouteStart = Color(0xFF2A9D8F)
val ColorRouteStop = Color(0xFF1D6B63)
val ColorCollectible = Color(0xFFE9A825)
val ColorCollectibleDone = Color(0xFF9CA3AF)
val ColorStopDone = Color(0xFF6B7280)
val ColorAr = Color(0xFF5B6CFF)
val ColorPath = Color(0xFF2A9D8F)
val ColorApproach = Color(0xFF0B6E99)
val ColorNpcRoute = Color(0xFF8BD3C7)
val ColorOther = Color(0xFF6B7280)

fun RouteDto.toStartMarkerOrNull(): RouteStartMarker? {
    // A route missing either start coordinate gets no start marker, so callers must handle null.
    val lat = startLat ?: return null
    val lng = startLng ?: return null
    return RouteStartMarker(
        routeId = id,
        name = name,
        lat = lat,
        lng = lng,
        stopCount = stopCount,
        description = description,
    )
}

/** Marker color for a map point: AR encounters ([kind] ar OR [type] ar)
 *  get [ColorAr], collectibles [ColorCollectible], stops [ColorRouteStop],
 *  anything else [ColorOther].
 */
fun markerColorForKind(kind: String, type: String = ""): Color = when {
    // Type is checked first, so type "ar" with kind "collectible" is colored AR. Unlike
    // isAlwaysVisibleFind, this needs only one of kind or type to be "ar".
    type == "ar" || kind == "ar" -> ColorAr
    kind == "collectible" -> ColorCollectible
    kind == "stop" -> ColorRouteStop
    else -> ColorOther
}

/** True for collectibles and AR encounters (kind and type both "ar"). */
fun PointDto.isAlwaysVisibleFind(): Boolean =
    kind == "collectible" || (kind == "ar" && type == "ar")
