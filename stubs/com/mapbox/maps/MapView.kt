// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// A plain android.view.View that holds the map (camera and style), its plugins and annotations,
// hands touches to the gestures plugin and renders the style's custom layers on each draw.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.mapbox.common.MapboxSDKCommon
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.mapbox.maps.plugin.viewport.ViewportPlugin

class MapView @JvmOverloads constructor(
  context: Context,
  /** Screen pixels per world unit (the display density unless given). */
  internal val pixelRatio: Float = context.resources.displayMetrics.density,
) : View(context) {
  val mapboxMap = MapboxMap(this)
  internal val gesturesPlugin = GesturesPlugin(this)
  internal val locationPlugin = LocationComponentPlugin(this)
  internal val viewportPlugin = ViewportPlugin()
  internal val scaleBarPlugin = ScaleBarPlugin()
  internal val compassPlugin = CompassPlugin()

  /** Annotations added by the compose annotations; drawn by nothing here. */
  internal val annotations = mutableSetOf<Any>()

  init {
    MapboxSDKCommon.context = context.applicationContext ?: context
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = gesturesPlugin.onTouchEvent(event)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    mapboxMap.renderFrame()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    locationPlugin.sync(attached = true)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    locationPlugin.sync(attached = false)
    mapboxMap.contextLost()
  }
}
