/*
 * Latitude and longitude in degrees, since Geo converts them to radians.
 */
package app.valrodex.core.geo

data class LatLng(
    val lat: Double,
    val lng: Double,
)
