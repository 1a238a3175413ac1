/*
 * Serializable single-field body; kotlinx.serialization writes the token under the key
 * refreshToken.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
