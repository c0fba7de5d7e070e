/*
 * Wraps one ResourceDto under the key resource, which is required when decoding because it has no
 * default.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class ResourceWrap(
    val resource: ResourceDto,
)
