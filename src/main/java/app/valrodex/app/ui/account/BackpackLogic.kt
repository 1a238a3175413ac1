package app.valrodex.app.ui.account

import app.valrodex.core.model.HistoryEventDto
import java.util.Locale

object BackpackLogic {
    const val COLUMNS = 4
    const val ROWS = 4
    /**
     * 4 × 4 gives 16 slots; Backpack.EMPTY builds its blank grid from this.
     */
    const val SLOT_COUNT = COLUMNS * ROWS

    /** History event type of a collected find; all of them together form ONE backpack stack. */
    private const val TYPE_FIND_COLLECTED = "find_collected"

    /** Shown in a slot whose item has neither a picture nor a name to take a letter from. */
    const val FALLBACK_GLYPH = "◆"

    /**
     * Packs [items] into a grid of [slotCount] slots (empty slots are null); the items that don't
     * fit are counted in [Backpack.overflow].
     */
    fun grid(items: List<BackpackItem>, slotCount: Int = SLOT_COUNT): Backpack {
        val visible = items.take(slotCount)
        val slots = List(slotCount) { index -> visible.getOrNull(index) }
        // Items past slotCount stay in items but get no slot: 20 items in 16 slots leave overflow
        // 4, while 10 items leave 6 trailing nulls and overflow 0.
        return Backpack(items = items, slots = slots, overflow = (items.size - slotCount).coerceAtLeast(0))
    }

    /** Event history → backpack items: all collected finds become a single FIND stack. */
    fun itemsFrom(events: List<HistoryEventDto>): List<BackpackItem> = listOfNotNull(findSlot(events))

    private fun findSlot(events: List<HistoryEventDto>): BackpackItem? {
        val count = collectedFinds(events)
        // With no collected finds there is no stack, so an empty history gives an empty item list.
        return if (count == 0) null else BackpackItem(BackpackItemKind.FIND, count = count)
    }

    /** How many finds the player has collected. */
    fun collectedFinds(events: List<HistoryEventDto>): Int = events.count { it.type == TYPE_FIND_COLLECTED }

    fun build(events: List<HistoryEventDto>): Backpack = grid(itemsFrom(events))

    /**
     * The slot's icon: the marker for a find, the item's picture when it has one, otherwise the
     * monogram of its name, or [FALLBACK_GLYPH] when the name gives none.
     */
    fun slotIcon(item: BackpackItem): BackpackSlotIcon = when {
        item.kind == BackpackItemKind.FIND -> BackpackSlotIcon.FindMarker
        // Checked after FIND, so a find never shows a picture; a blank URL falls through to the
        // monogram.
        !item.imageUrl.isNullOrBlank() -> BackpackSlotIcon.Photo(item.imageUrl.trim())
        else -> BackpackSlotIcon.Monogram(monogram(item.name).ifEmpty { FALLBACK_GLYPH })
    }

    /** The upper-cased leading letter of [name]; "" for a blank name. */
    fun monogram(name: String): String =
        name.trim().ifEmpty { null }?.substring(0, 1)?.uppercase(Locale.getDefault()).orEmpty()

    /** The count badge appears only on a stack of two or more. */
    fun showsCountBadge(count: Int): Boolean = count >= 2
}
