package app.valrodex.app.ui.account

/** What a backpack slot shows. */
sealed interface BackpackSlotIcon {
    /** The find marker art. */
    data object FindMarker : BackpackSlotIcon

    data class Photo(val url: String) : BackpackSlotIcon

    /** A letter (or the fallback glyph) for an item without a picture. */
    data class Monogram(val text: String) : BackpackSlotIcon
}
