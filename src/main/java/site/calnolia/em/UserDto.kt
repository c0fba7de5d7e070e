/*
 * Serializable user profile record in which only id and username are required.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields take their defaults, so a missing role becomes "student".
 */
@Serializable
data class UserDto(
    val id: String,
    val username: String,
    val displayName: String = "",
    val role: String = "student",
    val avatar: String = "",
    val phone: String = "",
)
