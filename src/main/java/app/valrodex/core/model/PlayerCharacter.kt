/*
 * Holds a player's identity and appearance, and derives a display handle and the mesh to render.
 */
package app.valrodex.core.model

data class PlayerCharacter(
    val userId: String,
    val name: String,
    val gender: CharacterGender,
    val avatarId: String = "humanoid_v1",
    val tag: String = "",
    val appearance: CharacterAppearance = CharacterAppearance.default,
) {
    /**
     * For example, name Kit with tag 7 gives Kit#7, and a blank tag gives Kit.
     */
    val handle: String
        get() = if (tag.isNotBlank()) "$name#$tag" else name

    /**
     * Blank or legacy avatar ids fall back to humanoid_v1.
     */
    val meshId: String get() = if (avatarId.isNotBlank() && avatarId !in legacyAvatarIds) avatarId else "humanoid_v1"

    companion object {
        private val legacyAvatarIds = setOf(
            "spirit_mint",
            "fox_amber",
            "owl_blue",
            "mushroom_rose",
            "golem_slate",
            "lantern_gold",
        )
    }
}
