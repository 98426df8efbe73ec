/*
 * Describes one question by word, prompt and kind, carrying its list of serializable options.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyQuestion(
    val id: String,
    val kind: String,
    val word: String,
    val prompt: String,
    val options: List<VocabularyOption>,
)
