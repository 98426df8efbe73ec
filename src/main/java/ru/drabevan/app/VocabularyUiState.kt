/*
 * Immutable vocabulary screen snapshot whose derived properties switch on phase. ASSESSMENT reads
 * the assessment's question list at questionIndex; PRACTICE reads the single training question and
 * counts practiceAnsweredCount toward practiceGoalCount. Other phases give no question and zero
 * counts, so progress is 0.
 */
package ru.drabevan.app

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import ru.drabevan.model.VocabularyAssessment
import ru.drabevan.model.VocabularyAssessmentResult
import ru.drabevan.model.VocabularyQuestion
import ru.drabevan.model.VocabularySkillProfile
import ru.drabevan.model.VocabularyTraining
import ru.drabevan.model.VocabularyTrainingResult

data class VocabularyUiState(
    val phase: VocabularyPhase = VocabularyPhase.HOME,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val error: String = "",
    val skill: VocabularySkillProfile? = null,
    val assessment: VocabularyAssessment? = null,
    val questionIndex: Int = 0,
    val selectedOptionId: String? = null,
    val answerSubmitted: Boolean = false,
    val assessmentResult: VocabularyAssessmentResult? = null,
    val training: VocabularyTraining? = null,
    val trainingResult: VocabularyTrainingResult? = null,
    val practiceAnsweredCount: Int = 0,
    val practiceGoalCount: Int = 10,
) {
    /**
     * Null if questionIndex runs past the list or the source is null.
     */
    val currentQuestion: VocabularyQuestion?
        get() = when (phase) {
            VocabularyPhase.ASSESSMENT -> assessment?.questions?.getOrNull(questionIndex)
            VocabularyPhase.PRACTICE -> training?.question
            else -> null
        }
    val questionCount: Int
        get() = when (phase) {
            VocabularyPhase.ASSESSMENT -> assessment?.questions?.size ?: 0
            // Floor of 1 keeps progress defined even if the goal is 0 or negative.
            VocabularyPhase.PRACTICE -> practiceGoalCount.coerceAtLeast(1)
            else -> 0
        }
    val answeredCount: Int
        get() = when (phase) {
            // Clamped, so an index of 7 over 5 questions counts as 5 answered.
            VocabularyPhase.ASSESSMENT -> questionIndex.coerceIn(0, questionCount)
            VocabularyPhase.PRACTICE -> practiceAnsweredCount.coerceIn(0, questionCount)
            else -> 0
        }
    val questionNumber: Int
        get() = when {
            questionCount == 0 -> 0
            // After a practice result, shows the answered item, not the next: 3 answered gives 3,
            // not 4.
            phase == VocabularyPhase.PRACTICE && trainingResult != null -> answeredCount.coerceAtLeast(1)
            else -> (answeredCount + 1).coerceAtMost(questionCount)
        }
    val progress: Float
        get() = if (questionCount == 0) 0f else answeredCount.toFloat() / questionCount.toFloat()
}
