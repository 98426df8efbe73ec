/*
 * Serializable answer that pairs a question id with a nullable option id.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyAnswer(
    val questionId: String,
    val optionId: String?,
)
