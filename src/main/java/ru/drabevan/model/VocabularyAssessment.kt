/*
 * Serializable vocabulary assessment: an id, a stored question count, and its questions.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin requires VocabularyQuestion to be serializable too.
 */
@Serializable
data class VocabularyAssessment(
    val id: String,
    val questionCount: Int,
    val questions: List<VocabularyQuestion>,
)
