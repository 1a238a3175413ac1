/*
 * Serializable points payload whose fields all have defaults, so absent keys decode as null or
 * empty.
 */
package app.valrodex.core.packs

import app.valrodex.core.model.PointDto
import kotlinx.serialization.Serializable

@Serializable
data class PackPointsFile(
    val city: String? = null,
    val generatedAt: String? = null,
    val points: List<PointDto> = emptyList(),
)
