package app.valrodex.app.ui.account

/**
 * One stack of items in the backpack.
 */
data class BackpackItem(
    val kind: BackpackItemKind,
    /** The item's name; empty for [BackpackItemKind.FIND]. */
    val name: String = "",
    val pointId: String? = null,
    val count: Int = 1,
    /** The item's picture URL, when known; null for a find. */
    val imageUrl: String? = null,
)
