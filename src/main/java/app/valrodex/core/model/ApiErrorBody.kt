/*
 * Serializable API error body; both text fields are optional and default to null.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null
)
