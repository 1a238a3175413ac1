package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing fields still decode; key is empty if tag and name
 * are.
 */
@Serializable
data class NearbyUserDto(
    val tag: String = "",
    val displayName: String = "",
    val avatarId: String = "humanoid_v1",
    val appearance: CharacterAppearance = CharacterAppearance.default,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val heading: Double? = null,
    val distanceMeters: Int = 0,
    val ageSeconds: Int = 0,
) {
    // Falls back to the display name when the tag is empty.
    val key: String get() = if (tag.isNotEmpty()) tag else displayName
}
