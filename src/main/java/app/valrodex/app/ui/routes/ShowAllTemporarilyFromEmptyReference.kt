/*
 * Parameterless callable; each invocation calls showAllTemporarily on the wrapped view model.
 */
package app.valrodex.app.ui.routes

internal class ShowAllTemporarilyFromEmptyReference(
    private val receiver: RoutesViewModel,
) : () -> Unit {
    override fun invoke() = receiver.showAllTemporarily()
}
