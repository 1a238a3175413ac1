/*
 * Serializable body holding the current and new password; neither field has a default, so both
 * must be present.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
