/*
 * Serializable input for collecting a find; method defaults to "gps" and every other field
 * defaults to null.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectFindRequest(
    val method: String = "gps",
    val lat: Double? = null,
    val lng: Double? = null,
    val puzzleAnswer: String? = null,
    val eventId: String? = null,
    val occurredAt: String? = null
)
