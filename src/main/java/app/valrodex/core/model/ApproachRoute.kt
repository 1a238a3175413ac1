package app.valrodex.core.model

/** A walking approach route. */
data class ApproachRoute(
    /** (lng, lat) path vertices. */
    val pathLngLat: List<Pair<Double, Double>>,
    val distanceMeters: Double,
    val durationSecondsFoot: Double,
    /** The route whose start this approach leads to; null when it leads to a point. */
    val toRouteId: String? = null,
)
