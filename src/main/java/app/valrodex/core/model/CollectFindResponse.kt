/*
 * Serializable collection result; absent fields default to not collected and a null pointId.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CollectFindResponse(
    val collected: Boolean = false,
    val pointId: String? = null
)
