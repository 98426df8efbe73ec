/*
 * Carries the serializable outcome of one vocabulary answer: correctness and feedback, mastery,
 * next review time, reward and updated skills.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyTrainingResult(
    val correct: Boolean,
    val correctOptionId: String,
    val explanation: String,
    val firstTry: Boolean,
    val mastered: Boolean,
    val reviewAtMs: Long,
    val rewardCents: Long,
    val skills: VocabularySkillProfile,
)
