/*
 * Stores a reward as a JSON document keyed reward:<id> and tied to the given child, within the
 * family scope.
 */
package ru.drabevan.data

import kotlinx.serialization.encodeToString
import ru.drabevan.model.Reward

internal suspend fun FamilyRepository.saveRewardDocument(
    reward: Reward,
    childId: String,
) {
    dao.save(DocumentEntity("reward:${reward.id}", "reward", childId, json.encodeToString(reward), familyScope))
}
