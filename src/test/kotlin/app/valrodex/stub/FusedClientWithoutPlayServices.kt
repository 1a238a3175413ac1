package app.valrodex.stub

import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The fused location client on a host without Google Play services. Unshadowed, the library's
 * client returns tasks that never complete there, so nothing arrives and nothing fails. This shadow
 * makes the calls fail at once instead (registration throws, lookups fail), which is what sends
 * DeviceLocationProvider to its own LocationManager path, served by Robolectric's shadow.
 * Use with `@Config(shadows = [FusedClientWithoutPlayServices::class],
 * instrumentedPackages = [FusedClientWithoutPlayServices.PACKAGE])`.
 */
@Implements(className = FusedClientWithoutPlayServices.CLIENT, isInAndroidSdk = false)
class FusedClientWithoutPlayServices {
    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> =
        throw IllegalStateException(NO_SERVICES)

    @Implementation
    fun getLastLocation(): Task<Location> = Tasks.forException(IllegalStateException(NO_SERVICES))

    @Implementation
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> =
        Tasks.forException(IllegalStateException(NO_SERVICES))

    companion object {
        const val PACKAGE = "com.google.android.gms.internal.location"
        /** play-services-location 21.3.0's FusedLocationProviderClient implementation. */
        const val CLIENT = "$PACKAGE.zzbi"
        private const val NO_SERVICES = "Google Play services are not available on this host"
    }
}
