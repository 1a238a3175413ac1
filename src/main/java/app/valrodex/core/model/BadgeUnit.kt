package app.valrodex.core.model

/**
 * The `unit` string a badge's progress/target is expressed in.
 */
object BadgeUnit {
    const val FLAG = "flag"
    /**
     * BadgeDto falls back to this unit when the backend omits it.
     */
    const val COUNT = "count"
    const val METERS = "meters"
}
