package app.valrodex.core.location.track

import kotlinx.serialization.Serializable

/** Distance totals for today, the week and overall, with per-day entries. */
@Serializable
data class DistanceSummaryDto(
    val todayMeters: Int = 0,
    val weekMeters: Int = 0,
    val totalMeters: Int = 0,
    val days: List<DistanceDayDto> = emptyList(),
)
