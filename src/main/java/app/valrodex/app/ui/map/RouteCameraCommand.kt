package app.valrodex.app.ui.map

/**
 * What the route camera should do next. Each command but [Idle] carries a fresh [token], so a
 * repeated command for the same route or stop still counts as new; [Idle] has token 0.
 */
sealed class RouteCameraCommand {
    abstract val token: Int

    /** The camera is left alone (or follows the user). */
    data object Idle : RouteCameraCommand() {
        override val token: Int = 0
    }

    /** Frames the whole route. */
    data class Overview(val routeId: String, override val token: Int) : RouteCameraCommand()

    /** Flies to one stop of the route, by its index in the route's stops. */
    data class FocusStop(val routeId: String, val stopIndex: Int, override val token: Int) : RouteCameraCommand()

    /** Frames the walking approach path. */
    data class Approach(override val token: Int) : RouteCameraCommand()
}
