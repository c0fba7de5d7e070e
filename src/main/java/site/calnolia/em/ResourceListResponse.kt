/*
 * Holds a deserialized resource list with its total count; if either field is absent, it becomes
 * zero or an empty list.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class ResourceListResponse(
    val total: Int = 0,
    val items: List<ResourceDto> = emptyList(),
)
