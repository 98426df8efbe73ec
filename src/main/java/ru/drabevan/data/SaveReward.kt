/*
 * Stores a reward as JSON under "reward:<id>", tied to its child.
 */
package ru.drabevan.data

import ru.drabevan.model.Reward

internal suspend fun FamilyRepository.saveReward(reward: Reward) {
    dao.save(DocumentEntity("reward:${reward.id}", "reward", reward.childId, json.encodeToString(Reward.serializer(), reward), familyScope))
}
