/*
 * Moves the local-scope documents that belong to the children in an import request into the
 * snapshot's family scope. Learning tasks are merged with any copy the family already stores. A
 * task new to the family can also queue a task.registered event in the outbox, bound to the task's
 * document id. Drafts and legacy maps are only re-scoped.
 */
package ru.drabevan.data

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.learningJson

internal suspend fun FamilyRepository.importLocalFamily(
    body: ImportRequest,
    snapshot: RemoteFamily,
    supportsLearning: Boolean
) {
    // Only documents of children named in the request are moved. Documents of other children stay
    // under the "local" scope.
    val childIds = body.children.map { it.profile.id }.toSet()
    val learningDocuments = dao.allDocuments("local")
    learningDocuments
        .filter { it.childId in childIds && it.kind in setOf("learningTask", "learningLegacyMap", "draft") }
        .forEach { entity ->
            if (entity.kind == "learningTask") {
                val decoded = json.decodeFromString<LearningTaskRecord>(entity.payload)
                // The lookup uses the same document id in the target family scope. A null result
                // marks the task as new to the family.
                val existing = dao.document(entity.id, snapshot.familyId)
                    ?.let { json.decodeFromString<LearningTaskRecord>(it.payload) }
                // A task the family already holds keeps its own fields, status included, and takes
                // only notebook, game and createdAtMs from the local copy; a task new to the
                // family is saved as it is.
                val merged = existing?.copy(
                    notebook = decoded.notebook,
                    game = decoded.game,
                    createdAtMs = decoded.createdAtMs
                ) ?: decoded
                dao.save(entity.copy(familyId = snapshot.familyId, payload = json.encodeToString(merged)))
                // The event is queued only for a task new to the family, and only when learning is
                // supported or some child in the request carries learning tasks.
                if (existing == null && (supportsLearning || body.children.any { it.learningTasks.isNotEmpty() })) {
                    val task = decoded.definition
                    // Deterministic id, so a repeated import produces the same event.
                    val eventId = UUID.nameUUIDFromBytes(
                        "${snapshot.familyId}:${task.childId}:v2:task.registered:${task.id}".toByteArray()
                    ).toString()
                    val event = buildJsonObject {
                        put("id", eventId)
                        put("childId", task.childId)
                        put("type", "task.registered")
                        put("data", buildJsonObject {
                            // The definition is encoded with learningJson, while the stored
                            // document payload uses json.
                            put("definition", learningJson.encodeToJsonElement(task))
                        })
                    }
                    val envelope = buildJsonObject {
                        put("protocolVersion", 2)
                        put("event", event)
                    }
                    // The outbox entry's id equals the event id. Its documentIds list ties the
                    // entry to this task document, and saveLearningPeriods reads such lists.
                    dao.enqueue(
                        OutboxEntity(
                            id = eventId,
                            familyId = snapshot.familyId,
                            role = "child",
                            payload = envelope.toString(),
                            documentIds = json.encodeToString(listOf(entity.id)),
                            ledgerIds = "[]",
                            created = System.currentTimeMillis()
                        )
                    )
                }
            } else {
                // Drafts and legacy maps keep their payload and change only familyId.
                dao.save(entity.copy(familyId = snapshot.familyId))
            }
        }
}
