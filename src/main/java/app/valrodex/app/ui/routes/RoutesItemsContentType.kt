/*
 * Adapts a per-route content-type function to the index-based lookup a lazy list expects.
 */
package app.valrodex.app.ui.routes

class RoutesItemsContentType(
    private val contentType: (NearbyRoute) -> Any?,
    private val items: List<NearbyRoute>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
