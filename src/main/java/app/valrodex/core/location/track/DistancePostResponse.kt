/*
 * Holds the server's reply to a distance post; every field has a default, so missing keys still
 * decode.
 */
package app.valrodex.core.location.track

import kotlinx.serialization.Serializable

@Serializable
internal data class DistancePostResponse(
    val ok: Boolean = false,
    val day: String? = null,
    val metersToday: Int = 0,
    val metersTotal: Int = 0,
    val accepted: Boolean = false,
    val reason: String? = null,
)
