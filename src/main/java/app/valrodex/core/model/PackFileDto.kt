/*
 * Serializable record of one pack file; byteSize defaults to 0 and kind to json.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PackFileDto(
    val path: String,
    val url: String,
    val sha256: String,
    val byteSize: Long = 0,
    val kind: String = "json",
)
