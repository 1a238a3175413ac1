/*
 * Wires an IntegrityController to the container's location provider, then walks a simulated player
 * north. It sends a fix every 10 s of looper time while the step counter either climbs or stands
 * still. Afterwards the server's own record of the account is read to see whether a step mismatch
 * was reported and a strike given. onStart runs before the first fix, and the stop function
 * returned by startUpdates and onStop end the session.
 */
package app.valrodex.core.integrity

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ui.map.NoPlayServicesLocation
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.network.IntegrityApiFactory
import app.valrodex.core.network.ServerConfig
import app.valrodex.stub.server.GameServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The integrity step check, joined as the main tabs join it: device fixes and the step counter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NoPlayServicesLocation::class])
class IntegrityStepCheckTest {
    /**
     * Started at construction; JUnit builds a new instance for each test, and tearDown stops it.
     */
    private val server = GameServer().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    /**
     * Wall-clock time at boot. Adding SystemClock.elapsedRealtime later gives fix times that
     * advance with the looper's clock rather than with real time.
     */
    private val wallAtBoot = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    @After
    fun tearDown() {
        System.clearProperty(ServerConfig.API_ROOT_PROPERTY)
        server.stop()
    }

    @Test
    fun theStepCheckSeesTheStepCounter() {
        System.setProperty(ServerConfig.API_ROOT_PROPERTY, server.apiRoot)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        sensors.addSensor(stepCounter)
        val container = AppContainer(app, CrashReportStore(app))
        val user = runBlocking { container.authRepository.register("ola@example.com", "walk-the-city").getOrThrow() }
        val controller = IntegrityController(app, IntegrityApiFactory.create(container.tokenStore, server.apiRoot))
        controller.onStart()
        // Every fix the provider delivers goes straight to onFix.
        val stop = container.locationProvider.startUpdates { controller.onFix(it) }

        var lat = 52.2297
        var steps = 5_000f
        fun walk(fixes: Int, counting: Boolean) = repeat(fixes) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            if (counting) {
                // 14 steps per 10 s fix is about 1.4 steps a second, so the counter climbs 224
                // over 16 fixes.
                steps += 14f
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(steps)).build(),
                )
            }
            lat += 0.000225 // 25 m north every 10 s
            gps.simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = 21.0122; accuracy = 8f
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    time = wallAtBoot + SystemClock.elapsedRealtime()
                },
            )
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each call reads the account's integrity record afresh while holding server.state's lock.
        val integrity = { synchronized(server.state) { server.state.accounts.getValue(user.userId).integrity } }

        // 400 m at a walking pace while the counter climbs: nothing to report.
        walk(16, counting = true)
        // 16 fixes of 0.000225° × 111,195 m ≈ 25 m each cover 400 m in 160 s of looper time, with
        // 224 steps counted.
        assertEquals(0, integrity().reports.size)

        // The same walk with the counter standing still is 300 m without a step.
        walk(16, counting = false)
        // The report does not arrive synchronously, so the test polls every 20 ms, for up to 5 s
        // of real time, until a strike appears.
        val deadline = System.currentTimeMillis() + 5_000
        while (integrity().strikes == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // trim('"') removes any quotes around the reason's string form before comparing.
        assertEquals(listOf("step_mismatch"), integrity().reports.map { it["reason"].toString().trim('"') })
        assertEquals(1, integrity().strikes)
        stop()
        controller.onStop()
    }
}
