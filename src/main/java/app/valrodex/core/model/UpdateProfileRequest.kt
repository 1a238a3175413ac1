/*
 * Serializable profile-update payload; tag and appearance default to null, so decoded input may
 * omit them.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String,
    val gender: String,
    val avatarId: String,
    val tag: String? = null,
    val appearance: CharacterAppearance? = null,
)
