/*
 * Tests the distance path from sensors to the server and the HUD, with DistanceSensorBridge
 * composed in its own activity beside a MapHomeViewModel. setUp points ServerConfig at a local
 * GameServer, grants location and activity recognition, enables GPS, installs a step counter and
 * registers an account; openMap must run next. Step readings and GPS fixes take effect only as the
 * main looper is idled, and awaitServer polls the server's per-day, per-mode meters in real time.
 */
package app.valrodex.app.ui.map

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import app.valrodex.core.AppContainer
import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.coop.CoopApiFactory
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.ServerConfig
import app.valrodex.core.settings.TravelMode
import app.valrodex.stub.server.GameServer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Walked and ridden distance as the map joins it: the sensor bridge feeds the map view model's
 * tracker, which uploads to the server and publishes through DistanceHud.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NoPlayServicesLocation::class])
class DistanceTrackingTest {
    /**
     * Built with the test instance; setUp points the API root at it and tearDown stops it.
     */
    private val server = GameServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * A step counter that setUp installs in the shadow sensor manager; its readings are sent by
     * hand.
     */
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    private val viewModels = ViewModelStore()
    private lateinit var container: AppContainer
    private lateinit var session: SessionSnapshot

    @Before
    fun setUp() {
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        // Both permissions are granted before anything starts, so location and activity updates
        // can be requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        sensors.addSensor(stepCounter)
        container = AppContainer(app, CrashReportStore(app))
        session = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
    }

    @After
    fun tearDown() {
        viewModels.clear()
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    /** The map screen: its view model and the sensor bridge composed beside it. */
    private fun openMap() {
        // The view model stays in viewModels until tearDown clears it; nothing here keeps a
        // reference to it.
        ViewModelProvider(
            viewModels,
            MapHomeViewModel.factory(
                container.pointsRepository, container.routesRepository, container.routingRepository,
                container.progressRepository, container.locationProvider, container.userSettingsStore,
                CoopApiFactory.create(container.tokenStore), container.authRepository, session.userId,
                container.api, arAvailability = { false },
            ),
        )[MapHomeViewModel::class.java]
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { DistanceSensorBridge() }
        // Idling once lets the composition and whatever it registers run before the first reading
        // arrives.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Reads under the server state's monitor; a missing day or mode counts as 0.
     */
    private fun walked(mode: String): Int = synchronized(server.state) {
        server.state.accounts.getValue(session.userId).walked[LocalDate.now()]?.get(mode) ?: 0
    }

    /**
     * Polls in real time for up to 5 s, idling the main looper between checks; on timeout it just
     * returns and the assertions after it report the failure.
     */
    private fun awaitServer(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun walkingWithStepsAddsToTodayUploadsItAndShowsIt() {
        openMap()
        var steps = 10_000f
        // Readings 10000 up to 10360: 360 steps between the first and the last.
        repeat(13) {
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(steps)).build(),
            )
            steps += 30f
            pass(10)
        }
        // 360 steps at the 0.72 m stride: 259 m, past the 250 m upload threshold.
        // Waits for the app to take in the server's acceptance too, which drops its pending gap.
        awaitServer { walked("foot") > 0 && (DistanceHud.todayMeters ?: Double.MAX_VALUE) < 1.0 }
        assertEquals(259, walked("foot"))

        val summary = runBlocking { DistanceHud.refresh!!.invoke() }
        assertEquals(259, summary?.todayMeters)
        assertEquals(259, DistanceHud.summary?.days?.single()?.foot)
        // The HUD holds the unrounded 360 × 0.72 = 259.2 m while the server and the summary hold
        // 259.
        assertEquals(259.2, DistanceHud.todayMeters!!, 0.01)
    }

    @Test
    fun ridingCountsAsBikeOnceActivityRecognitionSaysBicycle() {
        // Chosen before the map opens, so the view model starts in bike mode.
        container.userSettingsStore.setTravelMode(TravelMode.BIKE)
        openMap()
        var lat = 52.2297
        // Each fix comes 2 s of looper time after the previous one and further north by the given
        // distance; the reported speed is passed as given, not derived from the distance.
        fun ride(fixes: Int, metersPer2s: Double, speedMps: Float) = repeat(fixes) {
            pass(2)
            lat += metersPer2s / 111_195.0
            gps.simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = 21.0122; accuracy = 5f; speed = speedMps
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A stretch at bus speed stops the count.
        ride(3, metersPer2s = 28.0, speedMps = 14f)
        // Then 20 fixes at 5 m/s, 200 m in all, with no bicycle reading yet; the assertion below
        // finds no bike meters.
        ride(20, metersPer2s = 10.0, speedMps = 5f)
        assertEquals(0, walked("bike"))

        // Play services deliver the activity window through the PendingIntent the app handed over.
        val update = PendingIntent.getBroadcast(
            app, 0, Intent("${app.packageName}.track.ACTIVITY_UPDATE").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        val bicycle = ActivityRecognitionResult(
            listOf(DetectedActivity(DetectedActivity.ON_BICYCLE, 90), DetectedActivity(DetectedActivity.STILL, 10)),
            System.currentTimeMillis(), SystemClock.elapsedRealtime(),
        )
        update.send(app, 0, Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", bicycle))
        shadowOf(Looper.getMainLooper()).idle()

        // 30 more fixes at 10 m each, about 300 m, enough for the 250 m the assertion asks.
        ride(30, metersPer2s = 10.0, speedMps = 5f)
        awaitServer { walked("bike") > 0 }
        assertTrue("bike ${walked("bike")}", walked("bike") >= 250)
        // The ridden meters go to bike only; foot stays at 0.
        assertEquals(0, walked("foot"))
    }
}
