/*
 * Serializable lists of resource types, grades and subjects, where absent fields decode to empty
 * lists.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class HomeCategories(
    val resourceTypes: List<String> = emptyList(),
    val grades: List<String> = emptyList(),
    val subjects: List<String> = emptyList(),
)
