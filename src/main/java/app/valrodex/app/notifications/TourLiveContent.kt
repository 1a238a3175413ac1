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
            title = if (name.isEmpty()) R.string.notif_live_title_plain
                    else R.string.tour_notification_title,
            titleArg = name,
            caption = if (update.nearNextStop) R.string.tour_notification_near_stop
                      else R.string.tour_notification_progress,
            total = total,
            completed = done,
            nextStop = TourLiveFormat.nextStopLine(
                update.nextStopName,
                update.nextStopDistanceMeters,
                locale
            ),
            crafterTimer = true,
            ongoing = true,
            whenShown = true
        )
    }

    // The fallback every device can show, with nothing said about a route.
    fun appPlan(): TourLivePlan = TourLivePlan(
        mode = TourLiveMode.APP,
        title = R.string.notif_live_app_title,
        titleArg = "",
        caption = R.string.notif_live_app_text,
        total = 1,
        completed = 0,
        nextStop = null,
        crafterTimer = false,
        ongoing = false,
        whenShown = false
    )
}
