/*
 * Holds a serializable vocabulary skill snapshot; the defaults describe an unassessed level-one
 * profile with no recorded answers.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularySkillProfile(
    val level: Int = 1,
    val assessed: Boolean = false,
    val correct: Int = 0,
    val total: Int = 0,
    val masteredCount: Int = 0,
    val assessedAtMs: Long? = null,
)
