package app.valrodex.app.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.valrodex.core.location.track.DistanceSummaryDto

/** Общее состояние счётчика расстояния для HUD. */
object DistanceHud {
    /**
     * Snapshot state, so composables reading these values recompose when they are assigned.
     */
    var todayMeters: Double? by mutableStateOf(null)
    var summary: DistanceSummaryDto? by mutableStateOf(null)
    /**
     * These are plain fields and are not observed. Null means nothing is attached.
     */
    var refresh: (suspend () -> DistanceSummaryDto?)? = null
    var feed: DistanceFeed? = null
}
