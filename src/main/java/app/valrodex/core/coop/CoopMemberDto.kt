package app.valrodex.core.coop

import app.valrodex.core.model.CharacterAppearance
import kotlinx.serialization.Serializable

/**
 * One member of a coop session: user identity, avatar and the latest
 * live position.
 *
 * `nickname` is the in-coop display name.
 */
@Serializable
data class CoopMemberDto(
    val userId: String = "",
    /** Member role in the coop; defaults to guest. */
    val role: String = ROLE_GUEST,
    val nickname: String = "",
    val displayName: String = "",
    val tag: String = "",
    /** Display handle; preferred over the other names for [label]. */
    val handle: String = "",
    val isHost: Boolean = false,

    /** Which pre-baked avatar the member uses. */
    val avatarId: String = "humanoid_v1",

    /** Appearance snapshot of the member's avatar. */
    val appearance: CharacterAppearance = CharacterAppearance.default,

    val joinedAt: String? = null,
    val lastSeenAt: String? = null,

    // Live position. Null while unknown.
    val lat: Double? = null,
    val lng: Double? = null,
    val heading: Double? = null,
    val updatedAt: String? = null,
) {
    /** True when both latitude and longitude are present and finite. */
    val hasPosition: Boolean
        get() = lat != null && lng != null && lat.isFinite() && lng.isFinite()

    /** Friendly label: handle, then display name, then nickname. */
    val label: String
        get() = when {
            // isNotBlank also skips whitespace-only values, so a handle of spaces falls through to
            // displayName rather than showing as an empty-looking label.
            handle.isNotBlank() -> handle
            // No blank check on the last step: nickname is returned as is, so label is empty when
            // all three names are blank.
            displayName.isNotBlank() -> displayName
            else -> nickname
        }

    companion object {
        /**
         * Private, so code outside this class cannot reference this constant.
         */
        private const val ROLE_GUEST = "guest"
    }
}
