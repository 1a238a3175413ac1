/*
 * Chooses markers for AR proximity guidance: candidates keeps auto-guided, positioned markers
 * within a distance cap, pickGuidedTarget takes the nearest of them, and manualTarget wraps a
 * user-chosen marker with a sound and distance.
 */
package app.valrodex.ar.proximity

import app.valrodex.ar.ArMarkerRequest
import app.valrodex.ar.ArMarkerScene

/** Picks auto-guided AR targets and builds manually selected ones. */
object ArGuidance {
    val AutoVariants = setOf("find", "route_start", "route_first")

    fun autoSoundForVariant(variant: String, belongsToRoute: Boolean = false): ArProximitySound? {
        // Route markers never get an automatic sound, whatever their variant.
        if (belongsToRoute) return null
        if (variant !in AutoVariants) return null
        return proximitySoundForVariant(variant)
    }

    fun candidates(
        markers: List<ArMarkerRequest>,
        lat: Double,
        lng: Double,
        wasActive: Boolean = false,
    ): List<ArGuidanceTarget> {
        // The cap is wider while guidance was already active, so a marker 105 m away qualifies
        // only when wasActive is true.
        val cap = if (wasActive) 110.0 else 100.0
        return markers.mapNotNull { marker ->
            val sound = autoSoundForVariant(marker.variant, marker.belongsToRoute) ?: return@mapNotNull null
            if (!ArMarkerScene.hasPosition(marker.lat, marker.lng)) return@mapNotNull null
            val d = ArMarkerScene.distanceMeters(lat, lng, marker.lat, marker.lng)
            if (d.isInfinite() || d.isNaN() || d > cap) return@mapNotNull null
            ArGuidanceTarget(marker, sound, d)
        }
    }

    fun pickGuidedTarget(
        markers: List<ArMarkerRequest>,
        lat: Double,
        lng: Double,
        wasActive: Boolean = false,
    ): ArGuidanceTarget? =
        candidates(markers, lat, lng, wasActive).minByOrNull { it.distanceMeters }

    fun manualTarget(
        marker: ArMarkerRequest,
        lat: Double,
        lng: Double,
    ): ArGuidanceTarget? {
        if (!ArMarkerScene.hasPosition(marker.lat, marker.lng)) return null
        // Unlike automatic guidance, this ignores route membership and the variant set, and falls
        // back to FIND for a variant with no mapped sound.
        val sound = proximitySoundForVariant(marker.variant) ?: ArProximitySound.FIND
        val d = ArMarkerScene.distanceMeters(lat, lng, marker.lat, marker.lng)
        // No distance cap applies here.
        return ArGuidanceTarget(marker, sound, d)
    }
}
