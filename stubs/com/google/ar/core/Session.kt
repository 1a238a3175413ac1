// Stand-in for ARCore (a device): the AR session. It opens only where ArCoreApk says AR is
// installed and the camera permission is granted, and answers from the device's state: its
// location (LocationManager's last known fix, which Robolectric's ShadowLocationManager drives),
// its display (the camera config), its network (VPS checks) and ArDevice (what Android does not
// report). Its world frame is east-up-south with the origin at the first location fix.
package com.google.ar.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Display
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** What the stand-in's device holds beyond what Android reports; a test or the start sets it. */
object ArDevice {
    /** Streetscape meshes around the device, posed in the session's world frame. */
    val streetscapeGeometries = mutableListOf<StreetscapeGeometry>()

    /** Whether the visual positioning service covers a place. */
    var vpsCoverage: (latitude: Double, longitude: Double) -> Boolean = { _, _ -> false }
}

class Config {
    enum class GeospatialMode { DISABLED, ENABLED }
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
    enum class StreetscapeGeometryMode { DISABLED, ENABLED }

    var geospatialMode = GeospatialMode.DISABLED
    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var streetscapeGeometryMode = StreetscapeGeometryMode.DISABLED
}

class CameraConfig internal constructor(
    val cameraId: String,
    val imageSize: Size,
    val textureSize: Size,
    val fpsRange: Range<Int>,
)

class CameraConfigFilter(val session: Session)

enum class VpsAvailability { AVAILABLE, UNAVAILABLE, ERROR_NETWORK_CONNECTION }

class Session(private val context: Context) {
    private var origin: Location? = null
    private var headingDeg = 0.0
    private var cameraPose = Pose.makeTranslation(0f, 0f, 0f)
    private var trackables: List<Any> = emptyList()
    private var geospatial: Earth? = null

    /** The device's location fix of the last update; null while it has none. */
    internal var fix: Location? = null
        private set

    init {
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        check(availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) { "ARCore is not available: $availability" }
        requirePermission(Manifest.permission.CAMERA)
    }

    var config = Config()
        private set

    var cameraConfig: CameraConfig = getSupportedCameraConfigs(CameraConfigFilter(this)).first()

    val earth: Earth? get() = geospatial

    fun configure(config: Config) {
        if (config.geospatialMode == Config.GeospatialMode.ENABLED) {
            require(isGeospatialModeSupported(config.geospatialMode)) { "Geospatial mode is not supported" }
            requirePermission(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        this.config = config
        geospatial = if (config.geospatialMode == Config.GeospatialMode.ENABLED) geospatial ?: Earth(this) else null
    }

    /** Geospatial positioning needs a GPS receiver. */
    fun isGeospatialModeSupported(mode: Config.GeospatialMode): Boolean =
        mode == Config.GeospatialMode.DISABLED ||
            context.getSystemService(LocationManager::class.java)?.allProviders?.contains(LocationManager.GPS_PROVIDER) == true

    /** The device's back camera (id 0) streams at the display's size and refresh rate. */
    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> {
        val metrics = context.resources.displayMetrics
        val size = Size(max(metrics.widthPixels, metrics.heightPixels), min(metrics.widthPixels, metrics.heightPixels))
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        val fps = display?.refreshRate?.roundToInt() ?: return emptyList()
        return listOf(CameraConfig("0", size, size, Range(fps, fps)))
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    fun <T> getAllTrackables(filterType: Class<T>): Collection<T> = trackables.filterIsInstance(filterType)

    fun checkVpsAvailabilityAsync(latitude: Double, longitude: Double, callback: (VpsAvailability) -> Unit) {
        val online = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        val answer = when {
            !online -> VpsAvailability.ERROR_NETWORK_CONNECTION
            ArDevice.vpsCoverage(latitude, longitude) -> VpsAvailability.AVAILABLE
            else -> VpsAvailability.UNAVAILABLE
        }
        Handler(Looper.getMainLooper()).post { callback(answer) }
    }

    /** Reads the device once more and returns the new frame. */
    fun update(): Frame {
        fix = lastKnownLocation()
        fix?.let { location ->
            if (origin == null) origin = location
            if (location.hasBearing()) headingDeg = location.bearing.toDouble()
            cameraPose = localPose(location.latitude, location.longitude, location.altitude, headingRotation())
        }
        val known = trackables.toSet()
        trackables = if (config.streetscapeGeometryMode == Config.StreetscapeGeometryMode.ENABLED) {
            ArDevice.streetscapeGeometries.toList()
        } else {
            emptyList()
        }
        return Frame(SystemClock.elapsedRealtimeNanos(), Camera(cameraPose, TrackingState.TRACKING), trackables.filter { it !in known })
    }

    internal fun geospatialPose(location: Location): GeospatialPose {
        val headingAccuracy = if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees.toDouble() else Double.POSITIVE_INFINITY
        return GeospatialPose(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            horizontalAccuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else Double.POSITIVE_INFINITY,
            heading = headingDeg,
            headingAccuracy = headingAccuracy,
            orientationYawAccuracy = headingAccuracy,
            eastUpSouthQuaternion = headingRotation(),
        )
    }

    /** A place on Earth in the world frame: metres east, up and south of the first fix. */
    internal fun localPose(latitude: Double, longitude: Double, altitude: Double, rotation: FloatArray): Pose {
        val o = checkNotNull(origin) { "The device has no location fix yet" }
        val north = Math.toRadians(latitude - o.latitude) * EARTH_RADIUS_M
        val east = Math.toRadians(longitude - o.longitude) * EARTH_RADIUS_M * cos(Math.toRadians(o.latitude))
        return Pose(floatArrayOf(east.toFloat(), (altitude - o.altitude).toFloat(), (-north).toFloat()), rotation)
    }

    /** The camera looks level along the heading: a turn of -heading about the up axis. */
    private fun headingRotation(): FloatArray {
        val half = Math.toRadians(-headingDeg) / 2
        return floatArrayOf(0f, sin(half).toFloat(), 0f, cos(half).toFloat())
    }

    /** The newest fix among the enabled providers. */
    private fun lastKnownLocation(): Location? = runCatching {
        val manager = context.getSystemService(LocationManager::class.java)!!
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos }
    }.getOrNull()

    private fun requirePermission(permission: String) {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("$permission is not granted")
        }
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_371_000.0
    }
}
