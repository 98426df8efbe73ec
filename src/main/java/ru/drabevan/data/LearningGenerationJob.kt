/*
 * Serializable generation job status; result and error default to null when absent from JSON.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import ru.drabevan.model.TaskDefinition

@Serializable
data class LearningGenerationJob(
    val id: String,
    val state: String,
    val result: TaskDefinition? = null,
    val error: String? = null,
)
