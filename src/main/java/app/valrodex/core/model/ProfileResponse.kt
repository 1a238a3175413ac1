/*
 * Serializable wrapper that carries a single user profile under the profile key.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(val profile: UserProfileDto)
