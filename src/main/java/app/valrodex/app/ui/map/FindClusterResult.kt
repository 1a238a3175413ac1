/*
 * Clustering output for one zoom, with point and skip counts.
 */
package app.valrodex.app.ui.map

data class FindClusterResult(
    val zoom: Double,
    val gridMeters: Double,
    val mode: String,
    val clusters: List<FindCluster>,
    val points: Int,
    val skippedCollected: Int,
    val skippedInvalid: Int,
    val maxClusterSize: Int,
) {
    /**
     * Joins every cluster's ids in list order.
     */
    fun members(): List<String> = clusters.flatMap { it.ids }

    /**
     * Returns the first cluster, or null when there are none.
     */
    fun largest(): FindCluster? = clusters.firstOrNull()
}
