package app.valrodex.ar.ui

import androidx.compose.ui.unit.Dp

/**
 * Geometry for the Audio/Vibration sub-switches pill in the open menu.
 * The pill's touch size and circle size come from [IconTileStyle]; only the
 * width extends by the [Tail] as the pill is revealed.
 */
internal object AlertPillStyle {
    /** One tap slot, the size of an [IconTileStyle] touch target. */
    val Slot = IconTileStyle.TouchSize

    /** The sub-switches strip: exactly two slots. */
    val Tail = Slot * 2f

    /** Expand/collapse animation duration in milliseconds. */
    const val AnimMs = 170

    /** Root layout footprint: one slot plus the tail. */
    val LayoutWidth = Slot + Tail

    /** Inset of the grey tile circle inside the touch-sized pill frame. */
    val PillInset = (IconTileStyle.TouchSize - IconTileStyle.CircleSize) / 2f

    /** Pill width for a reveal fraction, clamped to [0,1]. */
    fun pillWidth(reveal: Float): Dp =
        IconTileStyle.CircleSize + Tail * reveal.coerceIn(0f, 1f)
}
