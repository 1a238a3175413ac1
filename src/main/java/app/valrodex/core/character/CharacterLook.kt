/*
 * Builds a random CharacterAppearance from fixed hex color palettes and style ids from
 * WardrobeCatalog. The drawn values are copied onto the given appearance, so any fields not set
 * here keep the values from current. The result then passes through normalized().
 */
package app.valrodex.core.character

import app.valrodex.core.model.CharacterAppearance
import kotlin.random.Random

/**
 * Random look for a character.
 */
object CharacterLook {
    private val SKIN = listOf("#F6D7B0", "#E0AC69", "#C68642", "#8D5524", "#5C3317", "#3B2213")
    private val HAIR = listOf("#1A1A1A", "#2C1A0E", "#4A3728", "#8B5A2B", "#C4A35A", "#D4D4D4", "#B71C1C", "#1565C0", "#6A1B9A")
    private val EYES = listOf("#2E7D32", "#3D5A80", "#5D4037", "#455A64", "#6A1B9A", "#212121", "#C62828")
    private val CLOTH = listOf("#E8F5F2", "#FFFFFF", "#1A1A1A", "#C62828", "#1565C0", "#2A9D8F", "#F4A261", "#6D4C41", "#3D5A80", "#9B6B9E", "#E76F51", "#264653", "#EC407A", "#F4F4F4")
    private val SHOES = listOf("#2B2B2B", "#5D4037", "#FFFFFF", "#C62828", "#1565C0", "#1B4D4A")
    private val SOLES = listOf("#EEEEEE", "#1A1A1A", "#C4A35A", "#5D4037", "#C62828", "#9E9E9E")

    fun randomize(
        current: CharacterAppearance = CharacterAppearance.default,
        rng: Random = Random.Default,
    ): CharacterAppearance {
        // Picks zero to two distinct accessories, because nextInt's upper bound of 3 is exclusive
        // and shuffle followed by take never repeats an id. If the catalog has fewer entries, take
        // returns all of them.
        val accessoryIds = WardrobeCatalog.accessories
            .filter { it.id != "acc_none" }
            .shuffled(rng)
            .take(rng.nextInt(0, 3))
            .map { it.id }
        val hats = WardrobeCatalog.hats.filter { it.id != "hat_none" }
        // Draws from rng happen in a fixed order so a seeded rng gives a stable look.
        val accessoryColors = accessoryIds.associateWith { CLOTH.random(rng) }
        val hairStyle = WardrobeCatalog.hair.random(rng).id
        // The hat slot is filled only when the draw is below 0.55, so about 55% of looks get a
        // hat.
        val hatStyle = if (rng.nextDouble() < 0.55) {
            hats.random(rng).id
        } else {
            "hat_none"
        }
        val topStyle = WardrobeCatalog.tops.random(rng).id
        val bottomStyle = WardrobeCatalog.bottoms.random(rng).id
        // The single accessory and accColor fields mirror the first picked accessory. With none
        // picked, they fall back to "acc_none" and an empty color.
        return current.copy(
            skin = SKIN.random(rng),
            hair = HAIR.random(rng),
            eyes = EYES.random(rng),
            hairStyle = hairStyle,
            hat = hatStyle,
            top = topStyle,
            bottom = bottomStyle,
            accessory = accessoryIds.firstOrNull() ?: "acc_none",
            accessories = accessoryIds,
            topColor = CLOTH.random(rng),
            bottomColor = CLOTH.random(rng),
            shoeColor = SHOES.random(rng),
            soleColor = SOLES.random(rng),
            hatColor = CLOTH.random(rng),
            accColor = accessoryIds.firstOrNull()?.let { accessoryColors[it] }.orEmpty(),
            accColors = accessoryColors,
        ).normalized()
    }
}
