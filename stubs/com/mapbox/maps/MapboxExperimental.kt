// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
package com.mapbox.maps

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class MapboxExperimental
