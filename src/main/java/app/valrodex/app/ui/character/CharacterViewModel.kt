/*
 * Keeps the character form as a StateFlow seeded from an existing character or from defaults, and
 * each edit handler copies the state and clears any error. save validates the trimmed name. It
 * then, in a coroutine, optionally syncs the profile to the progress repository, merges back the
 * reply, stores the character locally and marks the state saved. A sync failure is recorded as an
 * error but does not stop the local save. The companion factory lets ViewModelProvider build
 * instances with these dependencies.
 */
package app.valrodex.app.ui.character

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.valrodex.core.auth.SessionSnapshot
import app.valrodex.core.character.CharacterLook
import app.valrodex.core.character.CharacterStore
import app.valrodex.core.data.ProgressRepository
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.CharacterSlot
import app.valrodex.core.model.PlayerCharacter

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CharacterViewModel(
    private val characterStore: CharacterStore,
    private val progressRepository: ProgressRepository?,
    private val session: SessionSnapshot,
    existing: PlayerCharacter?,
) : ViewModel() {

    /**
     * The avatar is taken from existing's meshId, and each missing field falls back to the same
     * defaults that CharacterUiState uses.
     */
    private val _uiState = MutableStateFlow(
        CharacterUiState(
            name = existing?.name.orEmpty(),
            tag = existing?.tag.orEmpty(),
            gender = existing?.gender ?: CharacterGender.Other,
            avatarId = existing?.meshId ?: "humanoid_v1",
            appearance = existing?.appearance ?: CharacterAppearance.default,
        ),
    )
    val uiState: StateFlow<CharacterUiState> = _uiState.asStateFlow()

    fun onNameChange(value: String) {
        _uiState.update { it.copy(name = value, error = null) }
    }

    fun onGenderChange(value: CharacterGender) {
        _uiState.update { it.copy(gender = value, error = null) }
    }

    fun onAppearanceChange(appearance: CharacterAppearance) {
        _uiState.update { it.copy(appearance = appearance, error = null) }
    }

    /**
     * Applies the slot change to the current appearance through withSlot rather than replacing the
     * appearance wholesale.
     */
    fun onSlotChange(slot: CharacterSlot, itemId: String) {
        _uiState.update {
            it.copy(appearance = it.appearance.withSlot(slot, itemId), error = null)
        }
    }

    fun randomizeLook() {
        _uiState.update {
            it.copy(appearance = CharacterLook.randomize(it.appearance), error = null)
        }
    }

    /**
     * The trimmed length must be from 2 to 24 inclusive: " Al " trims to 2 characters and passes,
     * while "A" sets NameTooShort. A pass also clears any earlier error.
     */
    fun validateName(): Boolean {
        val trimmed = _uiState.value.name.trim()
        return when {
            trimmed.length < 2 -> {
                _uiState.update { it.copy(error = CharacterError.NameTooShort) }
                false
            }
            trimmed.length > 24 -> {
                _uiState.update { it.copy(error = CharacterError.NameTooLong) }
                false
            }
            else -> {
                _uiState.update { it.copy(error = null) }
                true
            }
        }
    }

    fun save() {
        if (!validateName()) return

        viewModelScope.launch {
            _uiState.update { it.copy(error = null, isSaving = true) }
            // Mutable because a successful remote reply replaces fields below.
            var character = PlayerCharacter(
                userId = session.userId,
                name = _uiState.value.name.trim(),
                gender = _uiState.value.gender,
                avatarId = _uiState.value.avatarId,
                tag = _uiState.value.tag,
                appearance = _uiState.value.appearance,
            )

            // Skipped when no repository was given, and a blank tag is sent as null. On success, a
            // blank remote name, tag or avatar keeps the local value, while appearance always
            // takes the normalized remote one.
            progressRepository?.putProfile(
                displayName = character.name,
                gender = character.gender.name,
                avatarId = character.avatarId,
                tag = character.tag.ifBlank { null },
                appearance = character.appearance,
            )?.also { result ->
                result.getOrNull()?.let { remote ->
                    character = character.copy(
                        name = remote.displayName.ifBlank { character.name },
                        tag = remote.tag.ifBlank { character.tag },
                        avatarId = remote.avatarId.ifBlank { character.avatarId },
                        appearance = remote.appearance.normalized(),
                    )
                }
                // A failure only records SyncFailed, and the locally built character is still
                // saved below.
                result.exceptionOrNull()?.let { error ->
                    _uiState.update { it.copy(error = CharacterError.SyncFailed(error)) }
                }
            }

            characterStore.save(character)
            // Shows the stored values, and error is not touched, so SyncFailed can remain
            // alongside saved = true.
            _uiState.update {
                it.copy(
                    name = character.name,
                    tag = character.tag,
                    avatarId = character.avatarId,
                    appearance = character.appearance,
                    saved = true,
                    isSaving = false,
                )
            }
        }
    }

    companion object {
        fun factory(
            characterStore: CharacterStore,
            session: SessionSnapshot,
            existing: PlayerCharacter?,
            progressRepository: ProgressRepository? = null,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is ignored, so the unchecked cast holds only when
                    // CharacterViewModel is the class requested.
                    return CharacterViewModel(characterStore, progressRepository, session, existing) as T
                }
            }
        }
    }
}
