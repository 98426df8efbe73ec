/*
 * Completes a child's learning task: it loads the stored record, stops on tasks already done or
 * rejected, validates the proof, then adds a reward entry. The record is saved with the proof and
 * a completion state, and a task.completed event carrying hint and error counts is queued. Under
 * the local scope the task is confirmed and its progress recorded at once; otherwise it waits as
 * pending server.
 */
package ru.drabevan.data

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.put
import ru.drabevan.model.CompletionResult
import ru.drabevan.model.LearningCompletionProof
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningValidator
import ru.drabevan.model.MathCompletionProof
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.StepValidation
import ru.drabevan.model.learningJson

internal suspend fun FamilyRepository.completeLearningTaskResult(childId: String, proof: LearningCompletionProof): CompletionResult {
    val record = learningRecord(childId, proof.taskId)
    // Confirmed, pending and locally persisted tasks all count as done, so a repeat proof adds
    // nothing.
    if (record.completionState in setOf(LearningCompletionState.CONFIRMED, LearningCompletionState.PENDING_SERVER, LearningCompletionState.PERSISTED_LOCAL)) return CompletionResult.AlreadyCompleted
    if (record.completionState == LearningCompletionState.REJECTED) return CompletionResult.Rejected(record.errorCode)
    val verdict = LearningValidator.check(record.definition, proof)
    // A Wrong verdict passes its own code; any other verdict that is not Completed is rejected as
    // "incomplete".
    if (verdict != StepValidation.Completed) return CompletionResult.Rejected(if (verdict is StepValidation.Wrong) verdict.code else "incomplete")
    val isMath = record.definition.payload is MathDefinition
    // Each count comes from the notebook if there is one, else from the game, else 0.
    val hints = record.notebook?.openedHintIds?.size ?: record.game?.hints?.size ?: 0
    val errors = record.notebook?.errors ?: record.game?.errors ?: 0
    val eventId = learningEventId(childId, "task.completed", proof.taskId)
    val settings = this.settings.first()
    // A reward set on the record wins; otherwise math uses mathReward and games use
    // gameRewardCents, falling back to 0.
    val reward = record.authority?.rewardCents ?: if (isMath) settings.mathReward else settings.learningV2?.gameRewardCents ?: 0L
    val key = "$childId:${if (isMath) "math" else "game"}:${proof.taskId}"
    addEntry(childId, "${if (isMath) "math" else "game"}:${proof.taskId}", reward, if (isMath) "Решён пример" else "Пройдена игра")
    val state = record.copy(
        notebook = record.notebook?.let { notebook ->
            notebook.copy(values = (proof as? MathCompletionProof)?.values?.associate { it.cellId to it.digit } ?: notebook.values, readyToComplete = true)
        },
        game = record.game?.copy(proof = proof),
        completionState = if (familyScope == "local") LearningCompletionState.CONFIRMED else LearningCompletionState.PENDING_SERVER,
        completionEventId = eventId
    )
    saveLearningRecord(state)
    val payload = kotlinx.serialization.json.buildJsonObject {
        put("taskId", proof.taskId); put("validatorVersion", proof.validatorVersion); put("proof", learningJson.encodeToJsonElement(LearningCompletionProof.serializer(), proof))
        put("hints", hints); put("errors", errors)
    }
    // The key joins child, kind and task id, so child c1 with math task t7 gives "c1:math:t7".
    queueLearningEvent(childId, "task.completed", payload, eventId, listOf(key), proof.taskId)
    if (familyScope == "local") {
        recordLocalLearningProgress(childId, record.definition, hints, errors)
    }
    return if (familyScope == "local") CompletionResult.SavedLocal else CompletionResult.Queued
}
