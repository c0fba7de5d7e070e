/*
 * Serializable wrapper for a single content string; a missing content field decodes to its
 * default.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class TextPreviewResponse(
    val content: String = "",
)
