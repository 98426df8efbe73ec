package ru.drabevan.data

import androidx.room.withTransaction
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FamilyRepository(
    private val db: LumiDatabase,
    private val dao: LumiDao,
    private val json: Json
) : AutoCloseable {
    private suspend fun mergeLearningResponse(response: LearningSyncResponse, batch: List<OutboxEntity>) {
        // All writes share one transaction, so the sync cursor advances only when every merge step
        // succeeds. A failure rolls everything back.
        db.withTransaction {
            for (child in response.children) {
                dao.upsertChild(child.toEntity(getFamilyScope()))
            }
            for (item in response.stateItems) {
                // Version keeps the higher of the local and server counters. Accuracy is a whole
                // percent: 4 attempts with 1 mistake give 75, more mistakes than attempts give 0,
                // and 0 attempts give 0 without dividing.
                dao.upsertLearningTaskState(
                    LearningTaskStateEntity(
                        childId = item.childId,
                        taskId = item.taskId,
                        status = item.status,
                        attempts = item.attempts,
                        mistakes = item.mistakes,
                        recyclingPasses = item.recyclingPasses,
                        elapsedMs = item.elapsedMs,
                        answer = item.answer,
                        updatedAt = item.timestamp,
                        version = maxOf(item.version, item.serverVersion),
                        accuracy = if (item.attempts > 0) ((item.attempts - item.mistakes).coerceAtLeast(0) * 100) / item.attempts else 0,
                        streak = 0,
                        maxStreak = 0,
                        session2Due = false,
                        session3Due = false
                    )
                )
            }
            for (item in response.ledgerItems) {
                dao.insertLearningEventLedgerIfNew(
                    LearningEventLedgerEntity(
                        id = item.eventId,
                        childId = item.childId,
                        taskId = item.taskId,
                        type = item.eventType,
                        stateJson = item.stateJson,
                        serverTimestamp = item.serverTimestamp
                    )
                )
            }
            // Tombstones run after the upserts, so a child both sent and tombstoned in one
            // response ends up deleted.
            for (tombstone in response.tombstones) {
                dao.deleteChild(tombstone.childId)
            }
            for (ackChildId in response.ackChildIds) {
                dao.markOutboxChildAcknowledged(ackChildId)
            }
            for (ackLearningId in response.ackLearningIds) {
                dao.markOutboxLearningAcknowledged(ackLearningId)
            }
            // The cursor is written last, inside the transaction.
            dao.setSyncState("learning_sync_after", response.syncTimestamp.toString())
            Unit
        }
    }

    // Learning events are wrapped in an envelope with protocol version 2.
    private fun isLearningEvent(event: OutboxEntity): Boolean {
        // Throws if the payload is not valid JSON or not an object. A missing or non-integer
        // protocolVersion returns false.
        val root = json.parseToJsonElement(event.payload).jsonObject
        return root["protocolVersion"]?.jsonPrimitive?.intOrNull == 2
    }

    suspend fun queueLearningEvent(
        childId: String,
        type: String,
        data: JsonObject,
        id: String,
        ledgerIds: List<String>,
        taskId: String
    ) {
        // Nothing is queued for a local-only family.
        if (getFamilyScope() == "local") return
        val event = buildJsonObject {
            put("id", id)
            put("childId", childId)
            put("type", type)
            put("data", data)
        }
        val envelope = buildJsonObject {
            put("protocolVersion", 2)
            put("event", event)
        }
        // The same id serves as the outbox id and the event id. The single learning key is stored
        // as a JSON array.
        dao.enqueue(OutboxEntity(
            id,
            getFamilyScope(),
            "child",
            envelope.toString(),
            json.encodeToString(ListSerializer(String.serializer()), listOf(learningKey(childId, taskId))),
            json.encodeToString(ListSerializer(String.serializer()), ledgerIds),
            System.currentTimeMillis()
        ))
    }
}
