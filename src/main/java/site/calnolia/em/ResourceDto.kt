package site.calnolia.em

import kotlinx.serialization.Serializable

/** 课程资源 */
@Serializable
data class ResourceDto(
    val id: String,
    val title: String,
    val summary: String = "",
    val resourceType: String = "",
    val grade: String = "",
    val subject: String = "",
    val unit: String = "",
    val coverUrl: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val mimeType: String = "",
    val status: String = "",
    val rejectReason: String = "",
    val uploaderName: String = "",
    val viewCount: Int = 0,
    val downloadCount: Int = 0,
    val canPreview: Boolean = false,
    val previewKind: String = "none",
    val fileUrl: String = "",
    val createdAt: String = "",
)
