/*
 * Carries a share token and its URL, both strings and both required when decoding since neither
 * has a default.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class ShareResponse(
    val token: String,
    val url: String,
)
