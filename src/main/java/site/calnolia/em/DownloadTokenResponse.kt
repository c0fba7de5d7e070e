/*
 * Serializable reply holding a url, with expiresIn defaulting to 0 when the input omits it.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class DownloadTokenResponse(
    val url: String,
    val expiresIn: Int = 0
)
