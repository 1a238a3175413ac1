/*
 * Pairs a guided marker with its proximity sound and distance in meters.
 */
package app.valrodex.ar.proximity

import app.valrodex.ar.ArMarkerRequest

data class ArGuidanceTarget(
    val marker: ArMarkerRequest,
    val sound: ArProximitySound,
    val distanceMeters: Double,
)
