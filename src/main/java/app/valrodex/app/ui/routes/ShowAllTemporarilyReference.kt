/*
 * Parameterless callable that calls showAllTemporarily on the wrapped view model.
 */
package app.valrodex.app.ui.routes

internal class ShowAllTemporarilyReference(
    private val receiver: RoutesViewModel,
) : () -> Unit {
    override fun invoke() = receiver.showAllTemporarily()
}
