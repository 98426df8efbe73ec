package ru.drabevan.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.Story

class FamilyRepository(
    private val dao: LumiDao,
    private val json: Json
) : AutoCloseable {

    suspend fun resolveReward(id: String, fulfilled: Boolean): Result<Unit> = guarded {
        requireParent()
        val document = dao.document("request:$id", familyScope)
        // Only a missing document becomes FamilyFailure. The decoded childId is the child the
        // change is recorded under.
        val request = document?.let { json.decodeFromString(RewardRequest.serializer(), it.payload) }
            ?: throw FamilyFailure("Запрос не найден")
        // The last argument includes the decision, so approving and rejecting the same request
        // give different keys.
        change("reward.resolve", request.childId, buildJsonObject {
            put("requestId", id)
            put("approve", fulfilled)
        }, "resolve:$id:$fulfilled") {
            // The document is read again inside the change block rather than reused. If the
            // request is gone by then, the status update is skipped.
            val current = dao.document("request:$id", familyScope) ?: return@change
            val pendingUpdate = json.decodeFromString(PendingChildSyncDto.serializer(), current.payload)
            dao.save(current.copy(payload = json.encodeToString(PendingChildSyncDto.serializer(), pendingUpdate.copy(status = if (fulfilled) "approved" else "rejected"))))
        }}

    suspend fun saveStory(childId: String, story: Story): Result<Unit> = guarded {
        val payload = json.encodeToJsonElement(Story.serializer(), story).jsonObject
        change("story.upsert", childId, payload) {
            // Keyed by child and story id, so each story id maps to one document per child.
            dao.save(DocumentEntity("story:$childId:${story.id}", "story", childId, json.encodeToString(Story.serializer(), story), familyScope))
        }
    }

    suspend fun saveWord(childId: String, word: SavedWord): Result<Unit> = guarded {
        val payload = json.encodeToJsonElement(SavedWord.serializer(), word).jsonObject
        change("word.upsert", childId, payload) {
            dao.save(DocumentEntity("word:$childId:${word.id}", "word", childId, json.encodeToString(SavedWord.serializer(), word), familyScope))
        }
    }

    suspend fun saveDraft(childId: String, key: String, payload: String): Result<Unit> = guarded {
        // Drafts are saved directly, without change(), unlike stories and words.
        dao.save(DocumentEntity("draft:$childId:$key", "draft", childId, payload, familyScope))
    }

    suspend fun draft(childId: String, key: String): String? =
        dao.document("draft:$childId:$key", familyScope)?.payload
}
