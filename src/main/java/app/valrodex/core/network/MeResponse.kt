package app.valrodex.core.network

import app.valrodex.core.model.UserDto
import kotlinx.serialization.Serializable

/** Envelope: `{ "user": {...} }`. */
@Serializable
data class MeResponse(val user: UserDto)
