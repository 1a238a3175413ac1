package app.valrodex.ar

/**
 * Modèle de réconciliation de la scène AR (logique pure, sans rendu).
 */
data class ArMarkerDiff(
    /** Identifiants des marqueurs a créer. */
    val toAdd: List<String>,
    /** Identifiants des marqueurs a détruire. */
    val toRemove: List<String>,
) {
    /**
     * True only when both lists are empty, meaning the scene needs no change.
     */
    val isEmpty: Boolean get() = toAdd.isEmpty() && toRemove.isEmpty()
}
