package app.valrodex.app.ui.account

/** Dokąd prowadzi dotknięcie wpisu. */
sealed interface EntryTarget {
    /**
     * A tap on this entry opens the point with this id.
     */
    data class Point(val pointId: String) : EntryTarget
    data class Route(val routeId: String) : EntryTarget
}
