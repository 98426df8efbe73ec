/*
 * Requests an assessment from the vocabulary API and returns it unchanged only if its shape checks
 * pass. Any failed require throws IllegalArgumentException.
 */
package ru.drabevan.data

import ru.drabevan.model.VocabularyAssessment

internal class VocabularyAssessmentFetch(
    private val childId: String,
    private val requestId: String,
    private val repository: FamilyRepository
) {
    suspend operator fun invoke(api: VocabularyCloudApi): VocabularyAssessment {
        val result = api.assess(VocabularyStartRequest(childId = childId, requestId = requestId))
        // An assessment must carry exactly 20 questions with distinct ids.
        require(result.id.isNotBlank() && result.questionCount == 20 && result.questions.size == 20)
        // A duplicate question id drops the distinct count below 20 and fails this check.
        require(result.questions.map { it.id }.distinct().size == 20)
        // Each question also goes through the repository's validation, and any failure there
        // aborts the fetch before the result is returned.
        result.questions.forEach { question ->
            repository.validateVocabularyQuestion(
                question = question
            )
        }
        return result
    }
}
