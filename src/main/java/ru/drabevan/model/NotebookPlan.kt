/*
 * Holds an immutable, serializable notebook plan grouping a task's cells, digit groups, steps and
 * marks.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class NotebookPlan(
    val taskId: String,
    val validatorVersion: Int,
    val cells: List<NotebookCell>,
    val groups: List<DigitGroup>,
    val steps: List<NotebookStep>,
    val marks: List<NotationMark>,
    val entryOrder: List<String>,
)
