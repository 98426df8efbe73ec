/*
 * Pairs a string identifier with one VocabularyQuestion as a serializable training item.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyTraining(
    val id: String,
    val question: VocabularyQuestion,
)
