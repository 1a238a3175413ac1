/*
 * Adapts a per-route key function into an index-based key lookup over items.
 */
package app.valrodex.app.ui.routes

class RoutesItemsKey(
    private val key: (NearbyRoute) -> Any,
    private val items: List<NearbyRoute>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
