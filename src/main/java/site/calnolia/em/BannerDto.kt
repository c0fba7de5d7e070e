/*
 * Serializable banner record where only id is required and the text fields default to empty.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class BannerDto(
    val id: String,
    val title: String = "",
    val imageUrl: String = "",
    val linkUrl: String = ""
)
