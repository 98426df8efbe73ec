/*
 * Reserves an active reward for its child. If a pending request for that reward already exists,
 * that request is returned. Otherwise the price is debited through addEntry and a new request
 * document is saved under the reward's child.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest

suspend fun FamilyRepository.requestReward(id: String, requestId: String): RewardRequest {
    val reward = dao.document("reward:$id", familyScope)?.let {
        json.decodeFromString<Reward>(it.payload)
    } ?: throw FamilyFailure("Награда не найдена")
    // An inactive reward makes require throw IllegalArgumentException before anything is read or
    // reserved.
    require(reward.active)
    val requests = dao.documents("request", reward.childId, familyScope).map {
        json.decodeFromString<RewardRequest>(it.payload)
    }
    // A pending request for the same reward is returned instead of creating a new one
    requests.firstOrNull { it.rewardId == id && it.status == "pending" }?.let { return it }
    val request = RewardRequest(
        id = requestId,
        rewardId = id,
        childId = reward.childId,
        title = reward.title,
        price = reward.price,
        created = System.currentTimeMillis()
    )
    // This negative entry, keyed reserve:<requestId>, holds the price back before the request is
    // stored. resolveRewardRequest returns the price on cancellation.
    addEntry(reward.childId, "reserve:${request.id}", -reward.price, "Резерв: ${reward.title}")
    dao.save(DocumentEntity("request:${request.id}", "request", reward.childId, json.encodeToString(request), familyScope))
    return request
}
