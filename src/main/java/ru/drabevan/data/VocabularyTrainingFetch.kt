/*
 * Fetches one training item from the vocabulary API and requires a non-blank id. Its single
 * question must pass the repository's validation before the item is returned.
 */
package ru.drabevan.data

import ru.drabevan.model.VocabularyTraining

internal class VocabularyTrainingFetch(
    private val childId: String,
    private val requestId: String,
    private val repository: FamilyRepository
) {
    suspend operator fun invoke(api: VocabularyCloudApi): VocabularyTraining {
        val result = api.train(VocabularyStartRequest(childId = childId, requestId = requestId))
        require(result.id.isNotBlank())
        repository.validateVocabularyQuestion(result.question)
        return result
    }
}
