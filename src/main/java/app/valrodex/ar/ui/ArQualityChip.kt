package app.valrodex.ar.ui

/** Plakietka statusu jakości AR: poziom + wartość. */
data class ArQualityChip(val level: ArQualityLevel, val value: ArQualityValue)
