/*
 * Serializable email and password pair; neither field has a default, so decoding fails if either
 * is missing.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GuestUpgradeRequest(
    val email: String,
    val password: String,
)
