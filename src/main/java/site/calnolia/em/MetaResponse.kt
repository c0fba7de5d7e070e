/*
 * Serializable lists of resource types, grades and subjects, plus a file size limit in megabytes.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

/**
 * When a field is missing from the input, it decodes to an empty list, or to 500 for maxFileMb.
 */
@Serializable
data class MetaResponse(
    val resourceTypes: List<String> = emptyList(),
    val grades: List<String> = emptyList(),
    val subjects: List<String> = emptyList(),
    val maxFileMb: Int = 500
)
