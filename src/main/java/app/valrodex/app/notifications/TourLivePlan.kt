/*
 * Describes one state of the tour notification: the string resources and their args, the progress
 * numbers, and which optional parts build shows.
 */
package app.valrodex.app.notifications

import androidx.annotation.StringRes

data class TourLivePlan(
    val mode: TourLiveMode,
    @StringRes val titleRes: Int,
    val titleArg: String,
    @StringRes val textRes: Int,
    val progressMax: Int,
    val progressValue: Int,
    val subText: String?,
    val progress: Boolean,
    val chronometer: Boolean,
    val stopAction: Boolean,
)
