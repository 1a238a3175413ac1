package app.valrodex.core.model

import kotlinx.serialization.Serializable

/** Wrapper response holding a list of routes. */
@Serializable data class RoutesResponse(val routes: List<RouteDto>)
