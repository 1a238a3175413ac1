/*
 * Serializable user record; createdAt defaults to null, so decoded input may omit it.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val role: String,
    val createdAt: String? = null,
)
