/*
 * Serializable wrapper that decodes a packs list of ContentPackDto entries.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PacksResponse(
    val packs: List<ContentPackDto>,
)
