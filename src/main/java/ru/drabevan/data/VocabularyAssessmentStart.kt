/*
 * Checks the request id, then runs an assessment fetch inside the repository's per-child
 * vocabulary request wrapper.
 */
package ru.drabevan.data

import ru.drabevan.model.VocabularyAssessment

internal class VocabularyAssessmentStart(
    private val requestId: String,
    private val repository: FamilyRepository,
    private val childId: String
) {
    suspend operator fun invoke(): VocabularyAssessment {
        // The id must be 1 to 100 letters, digits, underscores or hyphens, so an empty or
        // 101-character id throws before any API call.
        require(requestId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        return repository.vocabularyRequest(childId = childId) { api ->
            VocabularyAssessmentFetch(childId = childId, requestId = requestId, repository = repository)(api)
        }
    }
}
