/*
 * Click handler for the top bar refresh button; it invokes the view model's refresh.
 */
package app.valrodex.app.ui.routes

internal class TopBarRefreshReference(
    private val receiver: RoutesViewModel,
) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
