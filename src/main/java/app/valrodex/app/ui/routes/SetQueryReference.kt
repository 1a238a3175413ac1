/*
 * Callable wrapper that forwards each query string to the view model's setQuery.
 */
package app.valrodex.app.ui.routes

internal class SetQueryReference(
    private val receiver: RoutesViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = receiver.setQuery(query)
}
