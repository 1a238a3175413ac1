/*
 * A sealed set of message cases, so a `when` over MapMessage can be exhaustive without an else
 * branch; data objects carry nothing, while data classes carry a cause, a point name or a
 * distance.
 */
package app.valrodex.app.ui.map

/**
 * One-shot user-visible messages from the map screen.
 */
sealed interface MapMessage {
    data object FindMissing : MapMessage
    data class FindCollected(val pointName: String) : MapMessage
    data object LocationNeededForStart : MapMessage
    data object RouteMissingStart : MapMessage
    data class StartedButFirstStopFailed(val cause: Throwable) : MapMessage
    data object ArStartFailed : MapMessage
    data class ApproachFailed(val cause: Throwable) : MapMessage
    data object LocationNeededForApproach : MapMessage
    data class ApproachNeedsExternal(val crowFliesMeters: Double) : MapMessage
    data object NoExternalNavigationApp : MapMessage
    data object ApproachArrived : MapMessage
    data class RouteLoadFailed(val cause: Throwable) : MapMessage
    data object RouteCompleted : MapMessage
    data object RouteAbandoned : MapMessage
    /**
     * Throwable does not override equals, so two cause-carrying messages compare equal only when
     * they hold the same exception instance.
     */
    data class OperationFailed(val cause: Throwable) : MapMessage
}
