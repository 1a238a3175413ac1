/*
 * Serializable routes payload whose fields all have defaults, so absent keys decode as null or
 * empty.
 */
package app.valrodex.core.packs

import app.valrodex.core.model.RouteDto
import kotlinx.serialization.Serializable

@Serializable
data class PackRoutesFile(
    val city: String? = null,
    val generatedAt: String? = null,
    val routes: List<RouteDto> = emptyList(),
)
