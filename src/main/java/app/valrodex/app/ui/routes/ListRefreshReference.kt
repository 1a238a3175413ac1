/*
 * Wraps a RoutesViewModel so that calling this object triggers its refresh.
 */
package app.valrodex.app.ui.routes

internal class ListRefreshReference(
    private val receiver: RoutesViewModel,
) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
