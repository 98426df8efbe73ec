/*
 * Submits vocabulary answers through the cloud API and checks the returned result before handing
 * it back.
 */
package ru.drabevan.data

import ru.drabevan.model.VocabularyAssessmentResult

internal suspend fun completeVocabularyAssessment(
    api: VocabularyCloudApi,
    id: String,
    childId: String,
    answers: Map<String, String>
): VocabularyAssessmentResult {
    val result = api.complete(id, VocabularyCompleteRequest(childId, answers.map { VocabularyAnswer(it.key, it.value) }))
    // A mismatched id, a scope other than tested words, a total other than 20 or an out-of-range
    // score throws IllegalArgumentException.
    require(result.assessmentId == id && result.scope == "tested_words_only" && result.total == 20 && result.score in 0..result.total)
    return result
}
