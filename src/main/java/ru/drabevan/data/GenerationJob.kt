/*
 * Serializable job snapshot; result, error and progress default to null, so decoding accepts input
 * that omits them.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import ru.drabevan.model.StoryGenerationProgress

@Serializable
data class GenerationJob(
    val id: String,
    val state: String,
    val result: String? = null,
    val error: String? = null,
    val progress: StoryGenerationProgress? = null,
)
