package site.calnolia.em

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent title, content or date decode as empty strings.
 */
@Serializable
data class AnnouncementDto(
    val id: String,
    val title: String = "",
    val content: String = "",
    val createdAt: String = ""
)
