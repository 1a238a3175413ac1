// Stand-in for the Mapbox Maps SDK's compose extension (a renderer, not served by the registry);
// it draws nothing.
package com.mapbox.maps.extension.compose.style

class BooleanValue(val booleanValue: Boolean)
