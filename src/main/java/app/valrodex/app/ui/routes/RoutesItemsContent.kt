/*
 * Renders one lazy-list row. It picks the route at the given index, reads the travel mode from
 * shared UI state, and flags the row when its id matches nearestId. It then hands RouteCard a
 * remembered click action.
 */
package app.valrodex.app.ui.routes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

class RoutesItemsContent(
    private val items: List<NearbyRoute>,
    private val nearestId: String?,
    private val onOpenRouteOnMap: (String) -> Unit,
    private val stateDelegate: State<RoutesUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val it = items[index]
        // Reading the State inside the composable lets the row recompose when the travel mode
        // changes.
        val routesState by stateDelegate
        val isNearest = it.route.id == nearestId
        // Keyed on the callback and the item, so a changed route gets a fresh action.
        val openRouteOnMap = remember(onOpenRouteOnMap, it) {
            RouteCardOpenOnMapAction(onOpenRouteOnMap, it)
        }
        RouteCard(
            item = it,
            travelMode = routesState.travelMode,
            isNearest = isNearest,
            onOpenRouteOnMap = openRouteOnMap,
        )
    }
}
