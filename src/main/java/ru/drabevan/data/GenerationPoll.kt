/*
 * Same fields as GenerationJob, but the result has a generic type T and the class is not marked
 * Serializable.
 */
package ru.drabevan.data

import ru.drabevan.model.StoryGenerationProgress

data class GenerationPoll<T>(
    val id: String,
    val state: String,
    val result: T? = null,
    val error: String? = null,
    val progress: StoryGenerationProgress? = null,
)
