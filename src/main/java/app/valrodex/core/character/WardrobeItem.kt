/*
 * Pairs an item id with its character slot and a preview tint string.
 */
package app.valrodex.core.character

import app.valrodex.core.model.CharacterSlot

data class WardrobeItem(val id:String,val slot: CharacterSlot,val previewTint:String)
