/*
 * Serializable payload with one required flag; sharePosition has no default, so decoding fails
 * when it is missing.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityRequest(
    val sharePosition: Boolean,
)
