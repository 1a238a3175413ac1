/*
 * Serializable wrapper around one ContentPackDto; pack has no default, so decoding fails without
 * it.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PackDetailResponse(val pack: ContentPackDto)
