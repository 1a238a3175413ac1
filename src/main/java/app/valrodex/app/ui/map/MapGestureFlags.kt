package app.valrodex.app.ui.map

class MapGestureFlags {
    // Volatile: the flags may be written and read on different threads.
    @Volatile var scaling: Boolean = false
    // Pinch-to-tilt, tracked separately from scaling.
    @Volatile var tilting: Boolean = false
    /**
     * Each flag stands alone, and no lock covers them together.
     */
    @Volatile var panning: Boolean = false
}
