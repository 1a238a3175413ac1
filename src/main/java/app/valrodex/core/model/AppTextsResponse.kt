/*
 * Serializable string-keyed text table; every field has a default, so payloads missing any field
 * still decode.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AppTextsResponse(
    val lang: String? = null,
    val version: String? = null,
    val count: Int = 0,
    val texts: Map<String, String> = emptyMap(),
)
