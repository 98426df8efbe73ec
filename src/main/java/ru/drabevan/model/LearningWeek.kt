/*
 * Bundles a week's definition and its progress into one value that kotlinx.serialization can
 * encode.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningWeek(
    val definition: WeekDefinition,
    val progress: WeekProgress,
)
