/*
 * Collects the device state the integrity checks read beside each fix. Settings flags and
 * permission state are read fresh on every read() call. The step total and the number of
 * satellites used in the fix come from a sensor listener and a GNSS callback, which start()
 * registers and stop() removes. read() takes a snapshot of whatever those callbacks last wrote, so
 * both values stay null until start() has run and a first event has arrived, and they stay null
 * for good without the needed permission.
 */
package app.valrodex.core.integrity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Reads the [DeviceSignals] the integrity checks use: developer options and ADB from
 * Settings.Global, the step counter's running total, and the GNSS satellites in use.
 */
class DeviceSignalsReader(context: Context) {
    private val appContext = context.applicationContext
    /**
     * as? leaves these null when the service is missing. Every use then goes through ?., and the
     * reader reports no step counter and no satellites.
     */
    private val sensors = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val locations = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private val stepCounter: Sensor? = sensors?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    @Volatile private var stepTotal: Long? = null
    @Volatile private var satellites: Int? = null
    private var started = false

    private val stepListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The step counter reports a running total in values[0]. An empty values array gives
            // null.
            stepTotal = event.values.firstOrNull()?.toLong()
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // Counts only the satellites that took part in the fix, not every one reported. For
            // example, 12 reported with 7 usedInFix gives 7.
            satellites = (0 until status.satelliteCount).count { status.usedInFix(it) }
        }
    }

    /** The step counter needs ACTIVITY_RECOGNITION from API 29 on. */
    val needsActivityPermission: Boolean
        get() = stepCounter != null && !stepPermissionGranted()

    /**
     * Each registration checks its permission just before it runs. A second start() does nothing
     * until stop(). A permission granted after start() only takes effect after stop() and then
     * start() again.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        if (started) return
        started = true
        if (stepCounter != null && stepPermissionGranted()) {
            sensors?.registerListener(stepListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // runCatching absorbs any exception thrown by the registration, leaving satellites
            // null. The main-looper Handler delivers the callbacks on the main thread.
            runCatching { locations?.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper())) }
        }
    }

    fun stop() {
        if (!started) return
        started = false
        sensors?.unregisterListener(stepListener)
        runCatching { locations?.unregisterGnssStatusCallback(gnssCallback) }
        // Clears the satellite count, so read() reports none after stopping.
        satellites = null
    }

    fun read(): DeviceSignals = DeviceSignals(
        developerOptionsEnabled = globalFlag(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
        adbEnabled = globalFlag(Settings.Global.ADB_ENABLED),
        stepCounterAvailable = stepCounter != null,
        stepPermissionGranted = stepPermissionGranted(),
        stepCounterTotal = stepTotal,
        gnssSatellites = satellites,
    )

    /**
     * Below API 29 the step counter needs no runtime permission, so this is always true there.
     */
    private fun stepPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACTIVITY_RECOGNITION)

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A missing or unreadable setting counts as off: both the default 0 and getOrDefault(false)
     * end in false.
     */
    private fun globalFlag(name: String): Boolean =
        runCatching { Settings.Global.getInt(appContext.contentResolver, name, 0) != 0 }.getOrDefault(false)
}
