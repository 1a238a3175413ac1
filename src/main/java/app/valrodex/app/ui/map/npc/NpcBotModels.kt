/*
 * Maps a bot kind string to a fixed character appearance, and derives comparison keys and map
 * layer IDs from free-form strings. npcAppearanceFor passes the kind through npcKindKey and
 * matches three known keys; anything else gets the default look. The appearance properties are
 * getters, so every read builds a new CharacterAppearance. npcLayerId uses the same asciiFold
 * step, then replaces every character except letters, digits, '-' and '_' with '-'.
 */
package app.valrodex.app.ui.map.npc

import app.valrodex.core.model.CharacterAppearance

/** Standard-Bot-Avatar: Cap, Sweater, Cargo. */
private val defaultNpcAppearance: CharacterAppearance
    get() = CharacterAppearance(
        hat = "hat_cap",
        top = "top_sweater",
        bottom = "bottom_cargo",
        topColor = "#5B6CFF",
        hatColor = "#5B6CFF",
    )

/** Lamplighter — Kurzhaar, Cap, Mantel, Laterne. */
private val lamplighterNpcAppearance: CharacterAppearance
    get() = CharacterAppearance(
        hair = "#4A3226",
        hairStyle = "hair_short",
        hat = "hat_cap",
        top = "top_coat",
        bottom = "bottom_cargo",
        accessory = "acc_lantern",
        topColor = "#264653",
        bottomColor = "#3A2E20",
        hatColor = "#1D3557",
        accColor = "#E9C46A",
    )

/** Guide — Hoodie, Dutt, Bucket-Hat, Tasche. */
private val guideNpcAppearance: CharacterAppearance
    get() = CharacterAppearance(
        hair = "#2C1A0E",
        hairStyle = "hair_bun",
        hat = "hat_bucket",
        top = "top_hoodie",
        bottom = "bottom_wide",
        accessory = "acc_bag",
        topColor = "#0B6E99",
        hatColor = "#E9C46A",
        accColor = "#8D5B4C",
    )

/** Santa — roter Mantel mit Beanie. */
private val santaNpcAppearance: CharacterAppearance
    get() = CharacterAppearance(
        skin = "#E8B48C",
        eyes = "#2B2118",
        hairStyle = "hair_none",
        hat = "hat_beanie",
        top = "top_coat",
        bottom = "bottom_cargo",
        topColor = "#C1121F",
        bottomColor = "#2B2118",
        shoeColor = "#1B1410",
        hatColor = "#C1121F",
    )

/** Kind-Schlüssel → Default-Erscheinungsbild für einen Bot. */
fun npcAppearanceFor(kind: String): CharacterAppearance = when (npcKindKey(kind)) {
    "lamplighter" -> lamplighterNpcAppearance
    "guide" -> guideNpcAppearance
    "santa" -> santaNpcAppearance
    else -> defaultNpcAppearance
}

/**
 * Example: "Lamp Lighter!" becomes "lamplighter" and matches its branch, while "Santa-Claus"
 * becomes "santaclaus" and falls to the default. Empty or all-symbol input yields "", which also
 * gets the default.
 */
fun npcKindKey(kind: String): String =
    asciiFold(kind)
        .filter { it.isLetterOrDigit() }

/**
 * MapLibre-Layer-IDs: keine Whitespace.
 */
fun npcLayerId(code: String): String =
    "valrodex-npc-" + asciiFold(code).map { ch -> if (ch.isLetterOrDigit() || ch == '-' || ch == '_') ch else '-' }.joinToString("")

/**
 * Lowercasing runs first, so only lowercase Polish letters need replacing: "Łódź" becomes "łódź",
 * then "lodz". Other accented letters such as 'é' pass through unchanged.
 */
fun asciiFold(value: String): String =
    value.lowercase()
        .replace('ą', 'a')
        .replace('ć', 'c')
        .replace('ę', 'e')
        .replace('ł', 'l')
        .replace('ń', 'n')
        .replace('ó', 'o')
        .replace('ś', 's')
        .replace('ż', 'z')
        .replace('ź', 'z')
