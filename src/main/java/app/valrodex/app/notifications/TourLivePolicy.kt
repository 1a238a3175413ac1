/*
 * Allows the location service below SDK 34, or when either location permission is granted.
 */
package app.valrodex.app.notifications

object TourLivePolicy {
    fun canStartLocationService(
        sdkInt: Int,
        fineGranted: Boolean,
        coarseGranted: Boolean,
    ): Boolean = sdkInt < 34 || fineGranted || coarseGranted
}
