/*
 * Serializable wrapper that lets kotlinx.serialization map an object's runs array to RouteRunDto
 * items.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RunsResponse(val runs: List<RouteRunDto>)
