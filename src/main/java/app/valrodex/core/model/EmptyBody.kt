/*
 * Serializable payload whose optional fields both default to null, so decoding accepts input
 * without either field.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmptyBody(
    val eventId: String? = null,
    val occurredAt: String? = null
)
