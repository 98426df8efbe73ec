/*
 * Identifies a reading route by child id and story id, compared by value.
 */
package ru.drabevan.app

internal data class ReadingRouteKey(
    val childId: String,
    val storyId: String,
)
