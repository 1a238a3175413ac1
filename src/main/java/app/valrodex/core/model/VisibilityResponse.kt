/*
 * Serializable payload with a single flag, sharePosition, defaulting to false.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityResponse(
    val sharePosition: Boolean = false,
)
