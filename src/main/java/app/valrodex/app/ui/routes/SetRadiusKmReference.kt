/*
 * Callable wrapper that forwards an integer radius to the view model's setRadiusKm.
 */
package app.valrodex.app.ui.routes

internal class SetRadiusKmReference(
    private val receiver: RoutesViewModel,
) : (Int) -> Unit {
    override fun invoke(km: Int) = receiver.setRadiusKm(km)
}
