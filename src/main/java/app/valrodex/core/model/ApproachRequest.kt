/*
 * Serializable request of nested coordinate lists; with no default, coordinates must be present
 * when decoding.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApproachRequest(
    val coordinates: List<List<Double>>,
)
