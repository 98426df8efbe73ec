/*
 * Sends the child's chosen option to the vocabulary API and rejects results whose skill level or
 * reward is out of range.
 */
package ru.drabevan.data

import ru.drabevan.model.Coins
import ru.drabevan.model.VocabularyTrainingResult

internal suspend fun VocabularyCloudApi.answerVocabularyTraining(
    id: String,
    childId: String,
    optionId: String,
): VocabularyTrainingResult {
    val result = answer(id, VocabularyPracticeAnswer(childId, optionId))
    // require throws IllegalArgumentException, so an invalid result never reaches the caller.
    require(result.skills.level in 1..5)
    require(result.rewardCents in 0L..Coins.MAX)
    return result
}
