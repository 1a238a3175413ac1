/*
 * Serializable stop-completion result holding the run; completedPosition defaults to null and
 * routeFinished to false.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteStopResponse(
    val run: RouteRunDto,
    val completedPosition: Int? = null,
    val routeFinished: Boolean = false,
)
