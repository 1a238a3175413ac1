package app.valrodex.ar.ui

/**
 * Kiedy chip jakości ma być widoczny: dobre chipy są ukryte, pozostałe widoczne,
 * a trwające sprawdzanie VPS dopiero po upływie okresu karencji.
 */
object ArQualityVisibility {
    /**
     * Jak długo sprawdzanie VPS może trwać, zanim pokażemy jego chip.
     */
    const val VPS_SCANNING_GRACE_MS = 1500L

    /** Czy ten chip powinien być teraz pokazany. */
    fun isVisible(
        chip: ArQualityChip,
        scanningGracePassed: Boolean = false,
    ): Boolean =
        when {
            chip.level == ArQualityLevel.GOOD -> false
            // Only Scanning waits for the grace flag; every other non-GOOD chip, including NEUTRAL
            // Searching, shows at once.
            chip.value != ArQualityValue.Scanning -> true
            else -> scanningGracePassed
        }
}
