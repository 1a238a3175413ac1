package app.valrodex.app.notifications

import app.valrodex.app.R
import java.util.Locale

/**
 * Decides what the live notification shows. Pure: no I/O, only resource ids
 * and text.
 */
internal object TourLiveContent {

    fun plan(
        update: TourLiveUpdate,
        locale: Locale = Locale.getDefault()
    ): TourLivePlan {
        // A blank or whitespace-only name selects the plain title instead of the named one.
        val name = update.routeName.trim()
        // Defend against caller bugs rather than render nonsense like "9 of 3".
        val total = update.totalStops.coerceAtLeast(1)
        // For example, totalStops 3 with completedStops 9 gives 3 of 3. totalStops 0 becomes 1,
        // with completed clamped to 0..1.
        val done = update.completedStops.coerceIn(0, total)

        // A route plan is ongoing and shows its timer and time. The app plan below is neither.
        return TourLivePlan(
            mode = TourLiveMode.ROUTE,
            titleRes = if (name.isEmpty()) R.string.notif_live_title_plain
                    else R.string.tour_notification_title,
            titleArg = name,
            textRes = if (update.nearNextStop) R.string.tour_notification_near_stop
                      else R.string.tour_notification_progress,
            progressMax = total,
            progressValue = done,
            subText = TourLiveFormat.nextStopLine(
                update.nextStopName,
                update.nextStopDistanceMeters,
                locale
            ),
            progress = true,
            chronometer = true,
            stopAction = true
        )
    }

    // The fallback every device can show, with nothing said about a route.
    fun appPlan(): TourLivePlan = TourLivePlan(
        mode = TourLiveMode.APP,
        titleRes = R.string.notif_live_app_title,
        titleArg = "",
        textRes = R.string.notif_live_app_text,
        progressMax = 1,
        progressValue = 0,
        subText = null,
        progress = false,
        chronometer = false,
        stopAction = false
    )
}
