/*
 * Binds one wardrobe item to onSelect, producing a no-argument action that selects that item.
 */
package app.valrodex.app.ui.character

import app.valrodex.core.character.WardrobeItem

private class SlotItemSelectAction(
    private val onSelect: (WardrobeItem) -> Unit,
    private val item: WardrobeItem,
) : () -> Unit {
    override fun invoke() {
        onSelect(item)
    }
}
