// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// The location component: while enabled and the view is attached, it takes the device's
// locations from LocationManager and reports each as the indicator position.
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import java.util.concurrent.CopyOnWriteArrayList

val MapView.location: LocationComponentPlugin get() = locationPlugin

fun interface OnIndicatorPositionChangedListener {
  fun onIndicatorPositionChanged(point: Point)
}

class LocationComponentSettings internal constructor() {
  var enabled: Boolean = false
  var puckBearingEnabled: Boolean = false
  var puckBearing: PuckBearing = PuckBearing.HEADING
  var locationPuck: LocationPuck = LocationPuck2D()
  var showAccuracyRing: Boolean = false
}

class LocationComponentPlugin internal constructor(private val mapView: MapView) {
  private val settings = LocationComponentSettings()
  private val listeners = CopyOnWriteArrayList<OnIndicatorPositionChangedListener>()
  private val locationListener = LocationListener { onLocation(it) }
  private var attached = false
  private var running = false
  private var lastPoint: Point? = null

  var locationPuck: LocationPuck
    get() = settings.locationPuck
    set(value) {
      settings.locationPuck = value
    }

  fun updateSettings(block: LocationComponentSettings.() -> Unit) {
    settings.block()
    sync(attached)
  }

  fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners += listener
    lastPoint?.let(listener::onIndicatorPositionChanged)
  }

  fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners -= listener
  }

  internal fun sync(attached: Boolean) {
    this.attached = attached
    val manager = mapView.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
    val wanted = settings.enabled && attached
    if (wanted && !running) {
      running = true
      for (provider in manager.getProviders(true)) {
        // Without the location permission there are no updates, and so no indicator.
        try {
          manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper())
          manager.getLastKnownLocation(provider)?.let(::onLocation)
        } catch (_: SecurityException) {
        }
      }
    } else if (!wanted && running) {
      running = false
      manager.removeUpdates(locationListener)
    }
  }

  private fun onLocation(location: Location) {
    val point = Point.fromLngLat(location.longitude, location.latitude)
    lastPoint = point
    // Each fix is reported once, when it arrives, unlike Mapbox, which moves the puck smoothly
    // between fixes and reports the in-between positions as it goes.
    for (listener in listeners) listener.onIndicatorPositionChanged(point)
  }
}
