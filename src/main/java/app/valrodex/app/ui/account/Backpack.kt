package app.valrodex.app.ui.account

/**
 * The player's backpack — a fixed grid of inventory slots.
 */
data class Backpack(
    val items: List<BackpackItem>,
    val slots: List<BackpackItem?>,
    val overflow: Int,
) {
    /** Slots spent — one per stack. */
    val usedSlots: Int get() = items.size

    /** Total pieces carried across all stacks. */
    val pieces: Int get() = items.sumOf { it.count }

    /** An empty backpack with a full grid of blank slots. */
    companion object { val EMPTY = Backpack(items = emptyList(), slots = List(BackpackLogic.SLOT_COUNT) { null }, overflow = 0) }

}
