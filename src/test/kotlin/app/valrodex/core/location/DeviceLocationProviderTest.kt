/*
 * Checks the container's location provider against the shadow LocationManager, with the
 * NoPlayServicesLocation shadow in place. A fix simulated before the container exists comes back
 * as the last known position. Fixes simulated after startUpdates reach both the listener and
 * lastFix.
 */
package app.valrodex.core.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.valrodex.app.ui.map.NoPlayServicesLocation
import app.valrodex.core.AppContainer
import app.valrodex.core.crash.CrashReportStore
import app.valrodex.core.geo.LatLng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Device fixes reaching the app through the container's one location provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [NoPlayServicesLocation::class])
class DeviceLocationProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun locationUpdatesMoveThePlayer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This fix is simulated before the provider is built, so lastKnown can only return what
        // the system manager already holds.
        gps.simulateLocation(fix(52.2297, 21.0122))
        val provider = AppContainer(app, CrashReportStore(app)).locationProvider

        // The cold start seeds the first screen from the cached system fix.
        assertEquals(LatLng(52.2297, 21.0122), runBlocking { provider.lastKnown() })

        val seen = mutableListOf<LatLng>()
        val stop = provider.startUpdates { seen += LatLng(it.latitude, it.longitude) }
        gps.simulateLocation(fix(52.2300, 21.0125))
        // Two seconds of looper time pass between the two fixes, and idle() then delivers the
        // second one before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        gps.simulateLocation(fix(52.2304, 21.0130))
        shadowOf(Looper.getMainLooper()).idle()

        // Only the newest fix is checked, both in the listener's list and in the provider's
        // lastFix.
        assertEquals(LatLng(52.2304, 21.0130), seen.last())
        assertEquals(LatLng(52.2304, 21.0130), provider.lastFix)
        stop()
    }
}
