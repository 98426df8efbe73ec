/*
 * Holds one vocabulary assessment's outcome as an immutable record of counts, level, scope, word
 * lists and a skill profile.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * The word lists default to empty, so input without them still decodes, but skills has no default
 * and must be present.
 */
@Serializable
data class VocabularyAssessmentResult(
    val assessmentId: String,
    val score: Int,
    val total: Int,
    val level: Int,
    val masteredCount: Int,
    val scope: String,
    val testedWords: List<String> = emptyList(),
    val understoodWords: List<String> = emptyList(),
    val masteredWords: List<String> = emptyList(),
    val practiceWords: List<String> = emptyList(),
    val skills: VocabularySkillProfile
)
