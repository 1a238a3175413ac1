/*
 * Keeps a single player character in encrypted preferences and mirrors the last loaded or saved
 * one into a StateFlow. save writes each field under its own key, loadForUser rebuilds a
 * PlayerCharacter from those keys only when the stored user id matches the caller, and clear
 * deletes every key. Accessories are stored as one comma-joined string and accessory colours as a
 * JSON object, so loadForUser must undo both encodings.
 */
package app.valrodex.core.character

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterGender
import app.valrodex.core.model.PlayerCharacter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stores the one player-wide character locally, in encrypted preferences.
 */
class CharacterStore(context: Context) {

    /**
     * Both keys and values are encrypted under an AES-256-GCM master key; keys use the
     * deterministic SIV scheme, so a given key name can still be looked up.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFS_NAME,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Written by loadForUser, save and clear; callers only see it through the read-only character
     * view.
     */
    private val _character = MutableStateFlow<PlayerCharacter?>(null)

    /** The current character, or null when none is loaded. */
    val character: StateFlow<PlayerCharacter?> = _character.asStateFlow()

    /**
     * Load the cached character, but only if it belongs to [userId]. A cache
     * owned by another user resets [character] to null.
     */
    fun loadForUser(userId: String): PlayerCharacter? {
        // A missing stored id reads as null, which never equals userId, so an empty store also
        // takes this branch.
        if (prefs.getString(KEY_USER_ID, null) != userId) {
            _character.value = null
            return null
        }
        // A missing name or gender, or an unknown gender name further down, returns null without
        // touching the flow, which keeps whatever it held before.
        val name = prefs.getString(KEY_NAME, null) ?: return null
        val gender = prefs.getString(KEY_GENDER, null) ?: return null
        val avatar = prefs.getString(KEY_AVATAR, "humanoid_v1")
            ?: "humanoid_v1"
        // An absent tag becomes the empty string.
        val tag = prefs.getString(KEY_TAG, "").orEmpty()
        // The accessory string is split on commas, trimmed and stripped of blanks, so "cap,
        // scarf,," becomes [cap, scarf]; an absent value stays null.
        val appearance = CharacterAppearance.from(
            prefs.getString(KEY_SKIN, null),
            prefs.getString(KEY_HAIR, null),
            prefs.getString(KEY_EYES, null),
            prefs.getString(KEY_HAIR_STYLE, null),
            prefs.getString(KEY_HAT, null),
            prefs.getString(KEY_TOP, null),
            prefs.getString(KEY_BOTTOM, null),
            prefs.getString(KEY_ACCESSORY, null),
            prefs.getString(KEY_ACCESSORIES, null)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
            prefs.getString(KEY_TOP_COLOR, null),
            prefs.getString(KEY_BOTTOM_COLOR, null),
            prefs.getString(KEY_SHOE_COLOR, null),
            prefs.getString(KEY_SOLE_COLOR, null),
            prefs.getString(KEY_HAT_COLOR, null),
            prefs.getString(KEY_ACC_COLOR, null),
            prefs.getString(KEY_ACC_COLORS, null)?.let { json ->
                runCatching {
                    // Malformed JSON makes the whole colour map null instead of failing the load.
                    val o = JSONObject(json)
                    o.keys().asSequence().associateWith { k -> o.getString(k) }
                }.getOrNull()
            },
        )
        // CharacterGender.valueOf needs the exact enum name, which is the form save writes with
        // gender.name.
        val player = PlayerCharacter(
            userId = userId,
            name = name,
            gender = runCatching { CharacterGender.valueOf(gender) }.getOrNull() ?: return null,
            avatarId = avatar,
            tag = tag,
            appearance = appearance,
        )
        _character.value = player
        return player
    }

    /** Commit the saved character to local storage. */
    suspend fun save(character: PlayerCharacter) = withContext(Dispatchers.IO) {
        // apply() writes to disk asynchronously, so the flow below can change before the file is
        // on disk; name and tag are trimmed on the way in.
        prefs.edit()
            .putString(KEY_USER_ID, character.userId)
            .putString(KEY_NAME, character.name.trim())
            .putString(KEY_GENDER, character.gender.name)
            .putString(KEY_AVATAR, character.meshId)
            .putString(KEY_TAG, character.tag.trim())
            .putString(KEY_SKIN, character.appearance.skin)
            .putString(KEY_HAIR, character.appearance.hair)
            .putString(KEY_EYES, character.appearance.eyes)
            .putString(KEY_HAIR_STYLE, character.appearance.hairStyle)
            .putString(KEY_HAT, character.appearance.hat)
            .putString(KEY_TOP, character.appearance.top)
            .putString(KEY_BOTTOM, character.appearance.bottom)
            .putString(KEY_ACCESSORY, character.appearance.accessory)
            .putString(KEY_ACCESSORIES, character.appearance.equippedAccessories().joinToString(","))
            .putString(KEY_TOP_COLOR, character.appearance.topColor)
            .putString(KEY_BOTTOM_COLOR, character.appearance.bottomColor)
            .putString(KEY_SHOE_COLOR, character.appearance.shoeColor)
            .putString(KEY_SOLE_COLOR, character.appearance.soleColor)
            .putString(KEY_HAT_COLOR, character.appearance.hatColor)
            .putString(KEY_ACC_COLOR, character.appearance.accColor)
            .putString(KEY_ACC_COLORS, JSONObject().apply {
                // Each colour entry becomes one JSON member for loadForUser to read back; an empty
                // map is stored as {}.
                character.appearance.accColors.forEach { (k, v) -> put(k, v) }
            }.toString())
            .apply()
        _character.value = character
    }

    /** Wipe all stored character data and reset [character]. */
    suspend fun clear() = withContext(Dispatchers.IO) {
        // This removes the stored user id as well, so loadForUser returns null for every user
        // until the next save.
        prefs.edit().clear().apply()
        _character.value = null
    }

    /**
     * Preference key names; renaming one leaves data saved under the old name unreadable.
     */
    companion object {
        private const val PREFS_NAME = "valrodex_character"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NAME = "name"
        private const val KEY_GENDER = "gender"
        private const val KEY_AVATAR = "avatar_id"
        private const val KEY_TAG = "tag"
        private const val KEY_SKIN = "appearance_skin"
        private const val KEY_HAIR = "appearance_hair"
        private const val KEY_EYES = "appearance_eyes"
        private const val KEY_HAIR_STYLE = "appearance_hair_style"
        private const val KEY_HAT = "appearance_hat"
        private const val KEY_TOP = "appearance_top"
        private const val KEY_BOTTOM = "appearance_bottom"
        private const val KEY_ACCESSORY = "appearance_accessory"
        private const val KEY_ACCESSORIES = "appearance_accessories"
        private const val KEY_TOP_COLOR = "appearance_top_color"
        private const val KEY_BOTTOM_COLOR = "appearance_bottom_color"
        private const val KEY_SHOE_COLOR = "appearance_shoe_color"
        private const val KEY_SOLE_COLOR = "appearance_sole_color"
        private const val KEY_HAT_COLOR = "appearance_hat_color"
        private const val KEY_ACC_COLOR = "appearance_acc_color"
        private const val KEY_ACC_COLORS = "appearance_acc_colors"
    }
}
