/*
 * Module-internal serializable body with session ID, meters and mode; day defaults to null.
 */
package app.valrodex.core.location.track

import kotlinx.serialization.Serializable

@Serializable
internal data class DistancePostBody(
    val clientSessionId: String,
    val meters: Int,
    val mode: String,
    val day: String? = null,
)
