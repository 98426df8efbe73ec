package ru.drabevan.data

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest

class FamilyRepository(
    private val dao: LumiDao,
    private val json: Json,
) : AutoCloseable {

    suspend fun adjustBalance(childId: String, amount: Long, mode: String): Result<Unit> = guarded {
        // Amount must be 0 to 99,999,999; require throws before any change is recorded.
        requireParent(); require(amount in 0..<100_000_000); val requestId = UUID.randomUUID().toString()
        // Mode "add" adds; any other mode subtracts and clamps at zero (balance 30, amount 50
        // gives 0). The wallet is rebuilt from defaults with only the balance replaced.
        change("wallet.adjust", childId, buildJsonObject { put("amount", amount); put("mode", mode) }, requestId = requestId) { val b = balance(childId); val next = if (mode == "add") b + amount else maxOf(0L, b - amount); dao.upsertDocument(DocumentEntity("wallet:$familyScope:$childId", familyScope, "wallet", childId, json.encodeToString(FamilyWalletState.serializer(), FamilyWalletState.defaultFor(childId, familyScope, json).copy(balance = next)), next, nextRevision())) }
    }

    suspend fun addReward(childId: String, title: String, price: Long): Result<Reward> = guarded {
        // The title is trimmed before the 1..80 length check, so surrounding spaces never count or
        // get stored.
        requireParent(); require(title.trim().length in 1..80 && price in 0..<100_000_000); val reward = Reward(UUID.randomUUID().toString(), childId, title.trim(), price)
        change("reward.upsert", childId, json.encodeToJsonElement(Reward.serializer(), reward).jsonObject) { val rev = nextRevision(); dao.upsertDocument(DocumentEntity("reward:${reward.id}", familyScope, "reward", reward.id, json.encodeToString(Reward.serializer(), reward), rev, rev)) }
        reward
    }

    suspend fun editReward(reward: Reward): Result<Unit> = guarded { requireParent(); require(reward.price in 0..<100_000_000 && reward.title.isNotBlank()); change("reward.upsert", reward.childId, json.encodeToJsonElement(Reward.serializer(), reward).jsonObject) { val rev = nextRevision(); dao.upsertDocument(DocumentEntity("reward:${reward.id}", familyScope, "reward", reward.id, json.encodeToString(Reward.serializer(), reward), rev, rev)) } }

    suspend fun requestReward(id: String): Result<RewardRequest> = guarded {
        // An unknown reward id fails with FamilyFailure before any change is recorded.
        val reward = dao.document("reward:$id", familyScope)?.let { json.decodeFromString(Reward.serializer(), it.payload) } ?: throw FamilyFailure("Награда не найдена")
        val requestId = UUID.randomUUID().toString()
        // The same requestId goes into the payload and the returned request, so the two can be
        // matched.
        change("reward.request", reward.childId, buildJsonObject { put("rewardId", id); put("requestId", requestId) }) { RewardRequest(requestId, id, user.id, reward.childId) }
    }

}
