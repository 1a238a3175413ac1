package app.valrodex.app.ui.map

/** Level shown by the in-map GPS indicator. */
enum class GpsIndicatorLevel {
    GOOD,

    WEAK,

    SEARCHING,

    BLOCKED,
}
