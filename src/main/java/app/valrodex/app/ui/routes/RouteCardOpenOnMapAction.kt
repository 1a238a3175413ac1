/*
 * Binds one route item to a map callback, passing that route's id each time it is invoked.
 */
package app.valrodex.app.ui.routes

internal class RouteCardOpenOnMapAction(
    private val onOpenRouteOnMap: (String) -> Unit,
    private val item: NearbyRoute,
) : () -> Unit {
    override fun invoke() {
        onOpenRouteOnMap(item.route.id)
    }
}
