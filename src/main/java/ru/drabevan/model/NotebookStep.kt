/*
 * Serializable record of one notebook step, referencing required cells, prerequisite steps and a
 * hint by string id.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class NotebookStep(
    val id: String,
    val requiredCellIds: List<String>,
    val prerequisiteStepIds: List<String>,
    val explanation: String,
    val hintId: String,
)
