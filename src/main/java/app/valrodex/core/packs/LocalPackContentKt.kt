@file:JvmName("LocalPackContentKt")

package app.valrodex.core.packs

import app.valrodex.core.model.RouteDto

/**
 * Fills a route's derived display fields from its embedded [RouteDto.stops] when they
 * aren't already set: `stopCount` from the number of stops (null when there are none),
 * `startLat/Lng` from the first stop's point. The stops are returned sorted by position.
 */
fun RouteDto.enrichFromStops(): RouteDto {
    // sortedBy is stable, so stops with equal positions keep their file order.
    val sorted = stops.sortedBy { it.position }
    val firstPoint = sorted.firstOrNull()?.point
    // Fields already set always win. For example, 3 stops and a null stopCount give 3, and zero
    // stops leave it null.
    return copy(
        stopCount = stopCount ?: sorted.size.takeIf { it > 0 },
        startLat = startLat ?: firstPoint?.lat,
        startLng = startLng ?: firstPoint?.lng,
        stops = sorted,
    )
}
