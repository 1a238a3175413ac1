/*
 * Carries one user's profile as a kotlinx-serializable value; every field has a default, so keys
 * missing from the input still decode.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * Only userId and updatedAt default to null, which keeps an absent value distinct from an empty
 * one.
 */
@Serializable
data class UserProfileDto(
    val userId: String? = null,
    val displayName: String = "",
    val tag: String = "",
    val handle: String = "",
    val gender: String = "Other",
    val avatarId: String = "humanoid_v1",
    val appearance: CharacterAppearance = CharacterAppearance.default,
    val sharePosition: Boolean = false,
    val updatedAt: String? = null,
)
