/*
 * Lists three location accuracy levels, declared from missing through approximate to precise.
 */
package app.valrodex.app.ui.settings

/**
 * Ordinals run MISSING=0, APPROXIMATE=1, PRECISE=2, so enum comparisons rank MISSING lowest.
 */
enum class LocationAccuracy { MISSING, APPROXIMATE, PRECISE }
