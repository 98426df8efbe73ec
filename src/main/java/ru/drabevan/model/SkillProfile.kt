/*
 * Stores a learner's reading and math levels, progress counters and word lists, plus optional
 * per-operation, game and vocabulary state, as one serializable value whose defaults describe a
 * fresh profile.
 */
package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed for the experimental EncodeDefault. With Mode.NEVER, the last three fields
 * are left out of encoded output while they still equal their empty or null defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SkillProfile(
    val readingLevel: Int = 1,
    val readingSuccesses: Int = 0,
    val readingWords: Int = 0,
    val mathLevel: Int = 1,
    val mathSuccesses: Int = 0,
    val completedPages: Int = 0,
    val completedMath: Int = 0,
    val knownWords: List<String> = emptyList(),
    val practiceWords: List<String> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mathByOperation: Map<Operation, MathOperationSkill> = emptyMap(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val learningGames: Map<String, LearningSkillState> = emptyMap(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val vocabulary: VocabularySkillProfile? = null,
)
