/*
 * Serializable per-day distance record; absent fields decode to empty or zero defaults.
 */
package app.valrodex.core.location.track

import kotlinx.serialization.Serializable

@Serializable
data class DistanceDayDto(
    val day: String = "",
    val meters: Int = 0,
    val foot: Int = 0,
    val bike: Int = 0,
)
