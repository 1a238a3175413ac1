/*
 * Serializable wrapper holding exactly one required route run, unlike the list-based routes
 * response.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable data class RunResponse(val run: RouteRunDto)
