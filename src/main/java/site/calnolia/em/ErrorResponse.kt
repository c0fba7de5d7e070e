/*
 * Serializable holder for an error message, where an absent error field decodes to an empty
 * string.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String = "",
)
