/*
 * Computes the great-circle distance between two LatLng points with the haversine formula, using a
 * spherical Earth of mean radius 6,371 km.
 */
package app.valrodex.core.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    fun distanceMeters(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        // Example: points one degree of latitude apart give about 111,195 m.
        return 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h))
    }

    fun distanceKm(a: LatLng, b: LatLng): Double = distanceMeters(a, b) / 1000.0

    private const val EARTH_RADIUS_M = 6_371_000.0
}
