/*
 * Behaves identically to ShowAllTemporarilyFromEmptyReference: each invocation calls
 * showAllTemporarily.
 */
package app.valrodex.app.ui.routes

internal class ShowAllTemporarilyFromErrorReference(
    private val receiver: RoutesViewModel,
) : () -> Unit {
    override fun invoke() = receiver.showAllTemporarily()
}
