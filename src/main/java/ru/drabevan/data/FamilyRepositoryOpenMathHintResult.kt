/*
 * Opens a math hint for a notebook task, charges the child's balance for it, and queues an event
 * about the opening. A hint that is already open comes back with no charge and nothing is written.
 * Otherwise the task must still be in editing, and the charge is posted under a key made from the
 * task and hint. The hint id is then stored in the learning record, and an event is queued that
 * points to that charge key.
 */
package ru.drabevan.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.drabevan.model.HintResult
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.NotebookEngine

internal suspend fun FamilyRepository.openMathHintResult(
    childId: String,
    taskId: String,
    hintId: String,
): HintResult {
    val original = learningRecord(childId, taskId)
    val state = original.notebook ?: throw FamilyFailure("Подсказка относится к математике")
    val hint = NotebookEngine.hint(original.definition, state, hintId)
    // This check comes before the completion check, so an opened hint can still be read after the
    // task is finished.
    if (hintId in state.openedHintIds) return HintResult(hint, 0L, false)
    if (original.completionState != LearningCompletionState.EDITING) throw IllegalArgumentException("Задание уже завершено")
    val authority = original.authority
    // When the record has no authority, the price is 0, and the policy version in the event
    // defaults to 1.
    val price = authority?.hintPriceCents ?: 0L
    val balance = dao.balance(childId, familyScope)
    // The hint is free when the balance cannot cover its price.
    val charge = if (balance >= price) price else 0L
    val chargeKey = "hintv2:$taskId:$hintId"
    // The entry is posted even when the charge is 0, with the amount negated.
    addEntry(childId, chargeKey, -charge, "Подсказка к примеру")
    saveLearningRecord(original.copy(notebook = state.copy(openedHintIds = state.openedHintIds + hintId)))
    val payload = buildJsonObject {
        put("taskId", taskId)
        put("hintId", hintId)
        put("policyVersion", authority?.policyVersion ?: 1)
        put("maxChargeCents", charge)
    }
    val globalEventId = learningEventId(childId, "math.hint.opened", "$taskId:$hintId")
    queueLearningEvent(childId, "math.hint.opened", payload, globalEventId, listOf("$childId:$chargeKey"), taskId)
    // The last flag is true whenever familyScope is anything other than "local".
    return HintResult(hint, charge, familyScope != "local")
}
