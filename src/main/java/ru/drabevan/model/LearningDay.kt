package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Неизменяемая версия дня игры, включающая определение и текущий прогресс.
 */
@Serializable
data class LearningDay(
    val definition: DayDefinition,
    val progress: DayProgress
)
