package app.valrodex.app.ui.map

/**
 * Цели тапа хранятся в обычном холдере, не в композ-стейте.
 */
internal class MapTapTargetHolder {
    /**
     * Assigning a new map triggers no recomposition. Readers only see it on their next access.
     */
    var targets: Map<String, MapTapTarget> = emptyMap()
}
