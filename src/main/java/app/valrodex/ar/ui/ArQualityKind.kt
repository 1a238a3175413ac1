package app.valrodex.ar.ui

/**
 * Identity of a source in the quality column; [ArQualityColumn] keys its
 * selection by this value.
 */
enum class ArQualityKind { GPS, VPS, HEADING }
