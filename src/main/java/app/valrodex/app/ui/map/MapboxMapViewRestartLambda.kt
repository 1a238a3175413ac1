/*
 * Holds every argument of one map view composition so the call can be replayed. As a function of a
 * Composer and a changed-flags Int, each invocation forwards the stored values unchanged to
 * restartMapboxMapView, followed by the composer and flags it was given.
 */
package app.valrodex.app.ui.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.valrodex.app.ui.map.arcore.ArRouteInputs
import app.valrodex.app.ui.settings.PermissionReport
import app.valrodex.core.geo.LatLng
import app.valrodex.core.location.DeviceLocationProvider
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.PointDto
import app.valrodex.core.model.RouteDto
import app.valrodex.core.settings.TravelMode

/**
 * All fields are private vals fixed at construction, so every replay passes the same snapshot.
 * Passing newer values needs a new instance. Note that routes holds RouteListDto items while route
 * is a single RouteDto.
 */
internal class MapboxMapViewRestartLambda(
  private val modifier: Modifier,
  private val locationGranted: Boolean,
  private val permissionReport: PermissionReport,
  private val onRequestPermission: () -> Unit,
  private val onPermissionDenied: () -> Unit,
  private val followUser: Boolean,
  private val mapStyleIndex: Int,
  private val arEnabled: Boolean,
  private val appearance: CharacterAppearance,
  private val travelMode: TravelMode,
  private val locationProvider: DeviceLocationProvider,
  private val userLatLng: LatLng?,
  private val points: List<PointDto>,
  private val routes: List<RouteListDto>,
  private val markers: List<MapMarker>,
  private val showRoute: Boolean?,
  private val showRouteLine: Boolean,
  private val onMapReady: () -> Unit,
  private val onMapClick: () -> Unit,
  private val onPointSelected: (PointDto?) -> Unit,
  private val visiblePointIds: Set<String>,
  private val selectedPointIds: Set<String>,
  private val styleUrl: String,
  private val polyline: List<LatLng>,
  private val route: RouteDto?,
  private val arInputs: ArRouteInputs?,
  private val waypoints: List<MapWaypoint>,
  private val selectedIndex: Int?,
  private val cameraCommand: RouteCameraCommand?,
  private val zoom: Float,
  private val onCameraMove: (Boolean) -> Unit,
  private val onCameraIdle: (Boolean) -> Unit,
  private val onRouteChanged: (RouteUpdate) -> Unit,
  private val onOpenSettings: () -> Unit,
  private val onRecenter: () -> Unit,
  private val title: String,
  private val onInfoClick: (() -> Unit)?,
  private val point: PointDto,
  private val onPointClick: () -> Unit,
  private val subtitle: String,
  private val onBack: () -> Unit,
  private val onDismiss: () -> Unit,
  private val insets: MapChromeInsets,
  private val chromeTop: Int,
  private val chromeBottom: Int,
  private val fabSpacing: Int,
  private val minZoom: Int,
  private val maxZoom: Int,
  private val tick: Int,
  private val version: Int,
) : Function2<Composer, Int, Unit> {
  // The object keeps no state of its own between calls, so repeated invocations differ only in the
  // composer and changed flags passed in.
  override fun invoke(composer: Composer, changed: Int) {
    // The order must match restartMapboxMapView's parameters exactly. Many neighbours share a
    // type, such as the Boolean flags, the Int chrome, zoom, tick and version values, the () ->
    // Unit callbacks, and title and subtitle. A swap would still compile but deliver the wrong
    // value.
    restartMapboxMapView(modifier, locationGranted, permissionReport, onRequestPermission, onPermissionDenied, followUser, mapStyleIndex, arEnabled, appearance, travelMode, locationProvider, userLatLng, points, routes, markers, showRoute, showRouteLine, onMapReady, onMapClick, onPointSelected, visiblePointIds, selectedPointIds, styleUrl, polyline, route, arInputs, waypoints, selectedIndex, cameraCommand, zoom, onCameraMove, onCameraIdle, onRouteChanged, onOpenSettings, onRecenter, title, onInfoClick, point, onPointClick, subtitle, onBack, onDismiss, insets, chromeTop, chromeBottom, fabSpacing, minZoom, maxZoom, tick, version, composer, changed)
  }
}
