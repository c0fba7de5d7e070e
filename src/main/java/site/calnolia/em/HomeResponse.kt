package site.calnolia.em

import kotlinx.serialization.Serializable

/** 首页数据。 */
@Serializable
data class HomeResponse(
    val site: SiteBrief = SiteBrief(),
    val banners: List<BannerDto> = emptyList(),
    val announcements: List<AnnouncementDto> = emptyList(),
    val featured: List<ResourceDto> = emptyList(),
    val micro: List<ResourceDto> = emptyList(),
    val latest: List<ResourceDto> = emptyList(),
    val hot: List<ResourceDto> = emptyList(),
    val categories: HomeCategories = HomeCategories()
)
