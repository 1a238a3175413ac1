/*
 * Forwards tour notification calls to TourLive and reports whether notifications may be posted.
 * Below Android 13 (TIRAMISU) that check is always true; otherwise it is true only when
 * POST_NOTIFICATIONS is granted.
 */
package app.valrodex.app.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Thin facade over [TourLive]. */
object TourNotifications {
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun startSession(context: Context) {
        TourLive.startSession(context)
    }

    /**
     * Stopping maps onto TourLive.endSession.
     */
    fun stopSession(context: Context) {
        TourLive.endSession(context)
    }

    fun showProgress(
        context: Context,
        routeName: String,
        completedStops: Int,
        totalStops: Int,
        nearNextStop: Boolean,
    ) {
        // Built without next-stop details, so those fields keep their null defaults.
        TourLive.show(context, TourLiveUpdate(routeName, completedStops, totalStops, nearNextStop))
    }

    fun cancel(context: Context) = TourLive.hide(context)
}
