/*
 * Keeps a fixed, ordered list of wardrobe items for each character slot, where each item pairs an
 * id with its slot and a preview tint. itemsFor picks a slot's list, and find looks up an id
 * within it. An unknown id returns the slot's first entry, so each list's order decides its
 * default. find gives null only when a slot's list is empty. Every item's slot matches the list it
 * sits in.
 */
package app.valrodex.core.character

import app.valrodex.core.model.CharacterSlot

object WardrobeCatalog {
    /**
     * Here "hair_none" is last, so it is not the fallback: find(Hair, "x") returns "hair_short".
     */
    val hair: List<WardrobeItem> = listOf(
        WardrobeItem("hair_short", CharacterSlot.Hair, "#2C1A0E"),
        WardrobeItem("hair_long", CharacterSlot.Hair, "#4A3728"),
        WardrobeItem("hair_bun", CharacterSlot.Hair, "#1A1A1A"),
        WardrobeItem("hair_bob", CharacterSlot.Hair, "#4A3728"),
        WardrobeItem("hair_mohawk", CharacterSlot.Hair, "#1A1A1A"),
        WardrobeItem("hair_ponytail", CharacterSlot.Hair, "#4A3728"),
        WardrobeItem("hair_curly", CharacterSlot.Hair, "#2C1A0E"),
        WardrobeItem("hair_none", CharacterSlot.Hair, "#C68642")
    )

    /**
     * "hat_none" comes first, so an unknown hat id falls back to no hat.
     */
    val hats: List<WardrobeItem> = listOf(
        WardrobeItem("hat_none", CharacterSlot.Hat, "#CCCCCC"),
        WardrobeItem("hat_cap", CharacterSlot.Hat, "#2A9D8F"),
        WardrobeItem("hat_brim", CharacterSlot.Hat, "#E76F51"),
        WardrobeItem("hat_beanie", CharacterSlot.Hat, "#C62828"),
        WardrobeItem("hat_bucket", CharacterSlot.Hat, "#264653"),
        WardrobeItem("hat_cowboy", CharacterSlot.Hat, "#6D4C41"),
        WardrobeItem("hat_beret", CharacterSlot.Hat, "#1A1A1A")
    )

    /**
     * Tops have no "none" entry, so an unknown id returns "top_tee".
     */
    val tops: List<WardrobeItem> = listOf(
        WardrobeItem("top_tee", CharacterSlot.Top, "#E8F5F2"),
        WardrobeItem("top_hoodie", CharacterSlot.Top, "#2A9D8F"),
        WardrobeItem("top_sweater", CharacterSlot.Top, "#9B6B9E"),
        WardrobeItem("top_jacket", CharacterSlot.Top, "#1B4D4A"),
        WardrobeItem("top_coat", CharacterSlot.Top, "#5D4037"),
        WardrobeItem("top_tank", CharacterSlot.Top, "#F4A261"),
        WardrobeItem("top_polo", CharacterSlot.Top, "#1565C0"),
        WardrobeItem("top_vest", CharacterSlot.Top, "#6D4C41"),
        WardrobeItem("top_overalls", CharacterSlot.Top, "#3D5A80")
    )

    /**
     * An unknown id falls back to "bottom_jeans". Shorts and wide share a tint, so a tint alone
     * does not identify an item.
     */
    val bottoms: List<WardrobeItem> = listOf(
        WardrobeItem("bottom_jeans", CharacterSlot.Bottom, "#3D5A80"),
        WardrobeItem("bottom_shorts", CharacterSlot.Bottom, "#5D7A9A"),
        WardrobeItem("bottom_skirt", CharacterSlot.Bottom, "#9B6B9E"),
        WardrobeItem("bottom_cargo", CharacterSlot.Bottom, "#6B705C"),
        WardrobeItem("bottom_sport", CharacterSlot.Bottom, "#264653"),
        WardrobeItem("bottom_leggings", CharacterSlot.Bottom, "#4A148C"),
        WardrobeItem("bottom_wide", CharacterSlot.Bottom, "#5D7A9A")
    )

    /**
     * "acc_none" is first, so an unknown accessory id gives no accessory.
     */
    val accessories: List<WardrobeItem> = listOf(
        WardrobeItem("acc_none", CharacterSlot.Accessory, "#CCCCCC"),
        WardrobeItem("acc_glasses", CharacterSlot.Accessory, "#212121"),
        WardrobeItem("acc_scarf", CharacterSlot.Accessory, "#E76F51"),
        WardrobeItem("acc_bag", CharacterSlot.Accessory, "#8D6E63"),
        WardrobeItem("acc_backpack", CharacterSlot.Accessory, "#1B4D4A"),
        WardrobeItem("acc_lantern", CharacterSlot.Accessory, "#E9C46A"),
        WardrobeItem("acc_bow", CharacterSlot.Accessory, "#EC407A"),
        WardrobeItem("acc_headphones", CharacterSlot.Accessory, "#212121"),
        WardrobeItem("acc_gloves", CharacterSlot.Accessory, "#C62828")
    )

    /**
     * With no else branch, this compiles only while these five branches cover every CharacterSlot
     * value, so a new slot needs a list and a branch here.
     */
    fun itemsFor(slot: CharacterSlot): List<WardrobeItem> = when (slot) {
        CharacterSlot.Hair -> hair; CharacterSlot.Hat -> hats; CharacterSlot.Top -> tops
        CharacterSlot.Bottom -> bottoms; CharacterSlot.Accessory -> accessories
    }

    // Falls back to the slot's first item when the id is unknown
    fun find(slot:CharacterSlot,id:String):WardrobeItem? = itemsFor(slot).find{it.id==id} ?: itemsFor(slot).firstOrNull()
}
