/*
 * Serializable session payload pairing a user with access and refresh tokens plus expiresIn.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val user: UserDto,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
)
