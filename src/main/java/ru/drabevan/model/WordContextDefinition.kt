package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Пояснение значения по контексту (задание выбора слова).
 */
@Serializable
@SerialName("word_context")
data class WordContextDefinition(
    val templateId: String,
    val context: String,
    val choices: List<String>,
    val acceptableAnswers: Set<String>,
    val choiceLabels: Map<String, String> = emptyMap(),
) : TaskPayload
