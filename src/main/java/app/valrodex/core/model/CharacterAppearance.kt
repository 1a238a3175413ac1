/*
 * Holds a character's look as hex colours and item ids, and builds it from loose input. Raw
 * values, whether parsed by fromJson and fromJsonObject or passed straight to from, are trimmed
 * and checked. Colours that are not six-digit hex fall back to a default or to empty, and blank
 * ids fall back to defaults. from then runs normalized, so a cap stored as a hair style moves to
 * the hat slot. Accessories exist both as a list and as a single accessory field, which from and
 * toggleAccessory set to the first list entry; the readers below consult both.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * User-chosen appearance of a character.
 *
 * Every colour is a `#RRGGBB` hex string and every slot is a string id.
 */
@Serializable
data class CharacterAppearance(
    val skin: String = DEFAULT_SKIN,
    val hair: String = DEFAULT_HAIR,
    val eyes: String = DEFAULT_EYES,
    val hairStyle: String = DEFAULT_HAIR_STYLE,
    val hat: String = DEFAULT_HAT,
    val top: String = DEFAULT_TOP,
    val bottom: String = DEFAULT_BOTTOM,
    val accessory: String = DEFAULT_ACCESSORY,
    val accessories: List<String> = emptyList(),
    /** Optional per-item tints (`#RRGGBB`); empty when unset. */
    val topColor: String = "",
    val bottomColor: String = "",
    val shoeColor: String = "",
    val soleColor: String = "",
    val hatColor: String = "",
    val accColor: String = "",
    /** Per-accessory tint overrides keyed by accessory id. */
    val accColors: Map<String, String> = emptyMap(),
) {
    /**
     * Hair maps to hairStyle, not to the hair colour field, and Accessory reports only the single
     * accessory field, not the list.
     */
    fun slotId(slot: CharacterSlot): String =
        when (slot) {
            CharacterSlot.Hair -> hairStyle
            CharacterSlot.Hat -> hat
            CharacterSlot.Top -> top
            CharacterSlot.Bottom -> bottom
            CharacterSlot.Accessory -> accessory
        }

    /**
     * The list wins once blanks and acc_none are removed; the single field is used only when
     * nothing is left. For example, accessories ["acc_none", ""] with accessory "acc_glasses"
     * gives ["acc_glasses"].
     */
    fun equippedAccessories(): List<String> {
        val list = accessories.filter { it.isNotBlank() && it != DEFAULT_ACCESSORY }
        if (list.isNotEmpty()) return list.distinct()
        return if (accessory.isNotBlank() && accessory != DEFAULT_ACCESSORY) listOf(accessory) else emptyList()
    }

    /**
     * A per-id override counts only if it is valid hex, and it comes back uppercased. Otherwise
     * accColor applies just to the id held in the single accessory field, and every other id gets
     * empty.
     */
    fun colorForAccessory(id: String): String {
        val hex = accColors[id]?.let { normalizeHex(it, "") }?.takeIf { it.isNotEmpty() }
        if (hex != null) return hex
        return if (id == accessory) accColor else ""
    }

    /**
     * The four plain slots replace their id, but Accessory toggles membership, so applying the
     * same id twice removes it again.
     */
    fun withSlot(
        slot: CharacterSlot,
        id: String,
    ): CharacterAppearance =
        when (slot) {
            CharacterSlot.Hair -> copy(hairStyle = id)
            CharacterSlot.Hat -> copy(hat = id)
            CharacterSlot.Top -> copy(top = id)
            CharacterSlot.Bottom -> copy(bottom = id)
            CharacterSlot.Accessory -> toggleAccessory(id)
        }

    /**
     * Returns the same instance when nothing changes, and a copy otherwise.
     */
    fun normalized(): CharacterAppearance {
        var hair = hairStyle
        // A blank hat counts as hat_none. Because of this, a blank hat alone also yields a copy
        // with hat set to hat_none, even when hair is not a cap.
        var h = hat.ifBlank { DEFAULT_HAT }
        var hatTint = hatColor
        // A cap stored as a hair style moves to the hat slot.
        if (hair == "hair_cap") {
            if (h == "hat_none") h = "hat_cap"
            hair = "hair_short"
            if (hatTint.isBlank()) hatTint = "#2A9D8F"
        }
        if (hair != hairStyle || h != hat || hatTint != hatColor) {
            return copy(hairStyle = hair, hat = h, hatColor = hatTint)
        }
        return this
    }

    /**
     * acc_none clears both fields. Any other id toggles against equippedAccessories, so a lone
     * legacy accessory is first carried into the list. Example: accessory "acc_a" with an empty
     * list, toggling "acc_b", gives ["acc_a","acc_b"] with accessory "acc_a"; toggling "acc_a"
     * next gives ["acc_b"] with accessory "acc_b".
     */
    fun toggleAccessory(id: String): CharacterAppearance {
        if (id == DEFAULT_ACCESSORY) return copy(accessory = DEFAULT_ACCESSORY, accessories = emptyList())
        val current = equippedAccessories().toMutableList()
        if (id in current) current.remove(id) else current.add(id)
        return copy(
            accessory = current.firstOrNull() ?: DEFAULT_ACCESSORY,
            accessories = current,
        )
    }

    companion object {
        const val MESH_HUMANOID_V1 = "humanoid_v1"

        const val DEFAULT_SKIN = "#C68642"
        const val DEFAULT_HAIR = "#2C1A0E"
        const val DEFAULT_EYES = "#3D5A80"
        const val DEFAULT_HAIR_STYLE = "hair_short"
        const val DEFAULT_HAT = "hat_none"
        const val DEFAULT_TOP = "top_tee"
        const val DEFAULT_BOTTOM = "bottom_jeans"
        const val DEFAULT_ACCESSORY = "acc_none"

        val default: CharacterAppearance = CharacterAppearance()

        /**
         * After trimming, only '#' followed by exactly six hex digits passes, uppercased, so "
         * #aabbcc " becomes "#AABBCC". Null, three-digit shorthand or a missing '#' all return
         * fallback.
         */
        fun normalizeHex(raw: String?, fallback: String): String {
            val value = raw?.trim().orEmpty()
            return if (value.matches(Regex("^#[0-9A-Fa-f]{6}$"))) {
                value.uppercase()
            } else {
                fallback
            }
        }

        /**
         * Only trims and replaces null or blank input; the id is not checked against any known
         * set.
         */
        fun normalizeId(raw: String?, fallback: String): String = raw?.trim().orEmpty().ifEmpty { fallback }

        fun from(
            skin: String? = null,
            hair: String? = null,
            eyes: String? = null,
            hairStyle: String? = null,
            hat: String? = null,
            top: String? = null,
            bottom: String? = null,
            accessory: String? = null,
            accessories: List<String>? = null,
            topColor: String? = null,
            bottomColor: String? = null,
            shoeColor: String? = null,
            soleColor: String? = null,
            hatColor: String? = null,
            accColor: String? = null,
            accColors: Map<String, String>? = null,
        ): CharacterAppearance {
            // Entries are trimmed before filtering, so " acc_none " is dropped too. Duplicates
            // collapse, keeping first order, and a null list becomes empty.
            val accList =
                accessories
                    ?.map { it.trim() }
                    ?.filter { it.isNotEmpty() && it != DEFAULT_ACCESSORY }
                    ?.distinct()
                    .orEmpty()
            // A non-empty list wins. Otherwise a real single accessory becomes a one-item list,
            // and accessory is then taken from this result so both fields agree.
            val resolvedAcc =
                when {
                    accList.isNotEmpty() -> accList
                    normalizeId(accessory, DEFAULT_ACCESSORY) != DEFAULT_ACCESSORY ->
                        listOf(normalizeId(accessory, DEFAULT_ACCESSORY))
                    else -> emptyList()
                }
            // Optional tints fall back to empty rather than a default, and accColors entries with
            // invalid hex are removed outright instead of kept as empty strings.
            return CharacterAppearance(
                skin = normalizeHex(skin, DEFAULT_SKIN),
                hair = normalizeHex(hair, DEFAULT_HAIR),
                eyes = normalizeHex(eyes, DEFAULT_EYES),
                hairStyle = normalizeId(hairStyle, DEFAULT_HAIR_STYLE),
                hat = normalizeId(hat, DEFAULT_HAT),
                top = normalizeId(top, DEFAULT_TOP),
                bottom = normalizeId(bottom, DEFAULT_BOTTOM),
                accessory = resolvedAcc.firstOrNull() ?: DEFAULT_ACCESSORY,
                accessories = resolvedAcc,
                topColor = normalizeHex(topColor, ""),
                bottomColor = normalizeHex(bottomColor, ""),
                shoeColor = normalizeHex(shoeColor, ""),
                soleColor = normalizeHex(soleColor, ""),
                hatColor = normalizeHex(hatColor, ""),
                accColor = normalizeHex(accColor, ""),
                accColors =
                    accColors.orEmpty()
                        .mapValues { (_, v) -> normalizeHex(v, "") }
                        .filterValues { it.isNotEmpty() },
            ).normalized()
        }

        /**
         * isLenient relaxes what parseToJsonElement accepts as input.
         */
        private val jsonParser =
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                explicitNulls = false
            }

        /**
         * Any failure, such as malformed text or a root that is not an object, yields default
         * rather than throwing.
         */
        fun fromJson(json: String): CharacterAppearance =
            runCatching {
                // Parsed objects go through fromJsonObject, so JSON input gets the same trimming,
                // fallback and normalized pass as direct calls to from.
                fromJsonObject(jsonParser.parseToJsonElement(json).jsonObject)
            }.getOrDefault(default)

        /**
         * Gives null for a missing key, JSON null, an array or object, blank text or the literal
         * string "null", and from then uses the default. Numbers and booleans come back as their
         * text, so "skin": 5 yields "5", which normalizeHex rejects.
         */
        private fun JsonObject.string(key: String): String? {
            val element = this[key] ?: return null
            if (element is JsonNull) return null
            val parsed =
                (element as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it.isNotBlank() && it != "null" }
            return parsed
        }

        fun fromJsonObject(obj: JsonObject): CharacterAppearance {
            // A non-array accessories value gives null, and non-primitive entries are skipped. In
            // accColors, values that are objects, arrays or JSON null have no content and are
            // dropped with their key.
            val accessories =
                (obj["accessories"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            val accColors =
                (obj["accColors"] as? JsonObject)
                    ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
                    ?.toMap()
            return from(
                skin = obj.string("skin"),
                hair = obj.string("hair"),
                eyes = obj.string("eyes"),
                hairStyle = obj.string("hairStyle"),
                hat = obj.string("hat"),
                top = obj.string("top"),
                bottom = obj.string("bottom"),
                accessory = obj.string("accessory"),
                accessories = accessories,
                topColor = obj.string("topColor"),
                bottomColor = obj.string("bottomColor"),
                shoeColor = obj.string("shoeColor"),
                soleColor = obj.string("soleColor"),
                hatColor = obj.string("hatColor"),
                accColor = obj.string("accColor"),
                accColors = accColors,
            )
        }
    }
}
