/*
 * Serializable counts of totals, published items, views and downloads, each defaulting to zero
 * when absent.
 */
package site.calnolia.em

import kotlinx.serialization.Serializable

@Serializable
data class TeacherStats(
    val total: Int = 0,
    val published: Int = 0,
    val views: Int = 0,
    val downloads: Int = 0,
)
