// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// The location puck kinds and where the puck's bearing comes from.
package com.mapbox.maps.plugin

sealed class LocationPuck

/** A flat puck; the stand-in draws no puck. */
class LocationPuck2D : LocationPuck()

enum class PuckBearing { HEADING, COURSE }
