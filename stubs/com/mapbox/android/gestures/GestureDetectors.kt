// Stand-in for the Mapbox Maps SDK's gestures library (a renderer, not served by the registry); it
// draws nothing. The detectors are the arguments the map's gesture listeners receive.
package com.mapbox.android.gestures

class MoveGestureDetector internal constructor()

class StandardScaleGestureDetector internal constructor()

class ShoveGestureDetector internal constructor()
