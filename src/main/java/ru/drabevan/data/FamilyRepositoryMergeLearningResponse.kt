/*
 * Applies server receipts for a synced outbox batch to local learning records, then merges the
 * returned family state. For each receipt, the matching outbox payload is parsed for child and
 * task, the receipt status sets completion state and error code, and the record is saved.
 */
package ru.drabevan.data

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningReceipt

internal suspend fun FamilyRepository.mergeLearningResponse(
    response: LearningSyncResponse,
    batch: List<OutboxEntity>,
) {
    response.results.forEach { receipt ->
        val event = batch.single { entry -> entry.id == receipt.eventId }
        val envelope = json.parseToJsonElement(event.payload).jsonObject
        val synchronizedEvent = envelope.getValue("event").jsonObject
        val childId = synchronizedEvent.getValue("childId").jsonPrimitive.content
        val type = synchronizedEvent.getValue("type").jsonPrimitive.content
        val data = synchronizedEvent.getValue("data").jsonObject
        val taskId = if (type == "task.registered") {
            data.getValue("definition").jsonObject.getValue("id").jsonPrimitive.content
        } else {
            // Events without a taskId update no record, yet their ids still reach mergeRemote.
            data["taskId"]?.jsonPrimitive?.content ?: return@forEach
        }
        val current = learningRecord(childId, taskId)
        // Other types or statuses keep the stored completion state.
        val completionState = when {
            receipt.status == "rejected" &&
                type in setOf("task.registered", "task.completed") ->
                LearningCompletionState.REJECTED

            type == "task.completed" && receipt.status == "accepted" ->
                LearningCompletionState.CONFIRMED

            else -> current.completionState
        }
        saveLearningRecord(
            current.copy(
                authority = receipt.authority ?: current.authority,
                completionState = completionState,
                errorCode = if (receipt.status == "rejected") receipt.code else current.errorCode,
            ),
        )
    }
    mergeRemote(response.family, response.results.map(LearningReceipt::eventId))
}
