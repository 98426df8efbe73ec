package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Снимок фоновой генерации: только текущая стадия. */
@Serializable
data class StoryGenerationProgress(
    val phase: StoryGenerationPhase,
)
