/*
 * Immutable form state for creating or editing a character, with defaults for a blank character
 * and flags for errors and save progress.
 */
package app.valrodex.app.ui.character

import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender

data class CharacterUiState(
    val name: String = "",
    val tag: String = "",
    val gender: CharacterGender = CharacterGender.Other,
    val avatarId: String = "humanoid_v1",
    val appearance: CharacterAppearance = CharacterAppearance.default,
    val error: CharacterError? = null,
    val saved: Boolean = false,
    val isSaving: Boolean = false,
) {
    /**
     * The name is joined to the tag, as in "Kit#42"; a blank tag gives just "Kit".
     */
    val handle: String
        get() = if (tag.isNotBlank()) "$name#$tag" else name
}
