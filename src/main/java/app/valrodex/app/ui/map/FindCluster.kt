/*
 * One map cluster: its position, member count, and member ids and names.
 */
package app.valrodex.app.ui.map

data class FindCluster(
    val key: String,
    val lat: Double,
    val lng: Double,
    val count: Int,
    val ids: List<String>,
    val names: List<String>,
)
