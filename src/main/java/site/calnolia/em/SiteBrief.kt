/*
 * Serializable site name, logo and intro; any field missing from decoded input takes its default.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class SiteBrief(
    val siteName: String = "",
    val siteLogo: String = "",
    val siteIntro: String = "",
)
