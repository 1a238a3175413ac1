package app.valrodex.core.model

import kotlinx.serialization.Serializable

/**
 * Content-pack metadata, serialized with kotlinx-serialization.
 */
@Serializable
data class ContentPackDto(
    val id: String,
    val city: String,
    val slug: String,
    val version: Int,
    val title: String = "",
    val description: String? = null,
    val manifestSha256: String = "",
    val byteSize: Long = 0L,
    val isPublished: Boolean = false,
    val files: List<PackFileDto> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null
)
