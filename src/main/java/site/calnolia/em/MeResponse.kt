/*
 * Serializable wrapper that holds a single user object under the key user.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserDto
)
