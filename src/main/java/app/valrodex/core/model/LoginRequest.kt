/*
 * Serializable email-and-password pair; neither field has a default, so decoding requires both.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
