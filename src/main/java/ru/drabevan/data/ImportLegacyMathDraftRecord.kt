/*
 * Turns a legacy math task into a learning task record for a child, or returns the record already
 * made for it. A mapping document keyed by child id and legacy task id stores the generated task
 * id. When that mapping exists, the stored record is returned if it passes a resume check.
 * Otherwise the task must pass the import eligibility check and be absent from the completion
 * ledger. Then a definition at the child's math level is persisted, its notebook is rebuilt from
 * the legacy entries, and the mapping is written last.
 */
package ru.drabevan.data

import java.util.UUID
import kotlinx.serialization.builtins.serializer
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.LegacyNotebookConverter
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathMode
import ru.drabevan.model.MathTask
import ru.drabevan.model.MathTaskEligibility
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TaskPresentation

internal suspend fun FamilyRepository.importLegacyMathDraftRecord(
    childId: String,
    task: MathTask,
    hasPriorWork: Boolean,
    enteredValues: Map<String, String>,
): LearningTaskRecord {
    val profileDocument = dao.document("child:$childId", familyScope)
    // A missing profile document fails here with IllegalArgumentException, before any lookup or
    // write.
    requireNotNull(profileDocument?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }) {
        "Профиль не найден"
    }
    // For child "c1" and legacy task "7" this gives "c1:7", so the mapping document id is
    // "learningLegacyMap:c1:7".
    val mapId = "$childId:${task.id}"
    val mapDocument = dao.document("learningLegacyMap:$mapId", familyScope)
    val existingTaskId = mapDocument?.let { json.decodeFromString(String.serializer(), it.payload) }
    if (existingTaskId != null) {
        val record = learningRecord(childId = childId, taskId = existingTaskId)
        // An already imported draft is only resumed when there is something to continue.
        require(MathTaskEligibility.canRestore(record) || hasPriorWork || enteredValues.values.any { it.isNotBlank() }) {
            "Нет начатого примера для продолжения"
        }
        return record
    }
    require(MathTaskEligibility.canImportLegacy(task, enteredValues, hasPriorWork)) {
        "Этот старый пример в столбик слишком простой"
    }
    // A ledger entry under either id form, "c1:7" or "c1:math:7", counts as completed and blocks
    // the import with code legacy_already_completed.
    if (dao.ledger(childId, familyScope).any { it.id in setOf("$childId:${task.id}", "$childId:math:${task.id}") }) {
        throw FamilyFailure("Это старое задание уже завершено", "legacy_already_completed")
    }
    val newTaskId = UUID.randomUUID().toString()
    val profileAgain = dao.document("child:$childId", familyScope)
    val profile = profileAgain?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }!!
    // Mode is SIMPLE when the legacy task is simple, otherwise NOTEBOOK.
    val definition = TaskDefinition(
        id = newTaskId,
        childId = childId,
        seed = 0,
        level = profile.skills.mathLevel,
        payload = MathDefinition(task.operation, if (task.simple) MathMode.SIMPLE else MathMode.NOTEBOOK, task.left, task.right),
        presentation = TaskPresentation(
            title = "Продолжим пример",
            instruction = "Сохранили твой ответ. Заполни новые клетки переноса и обмена.",
        ),
    )
    val persisted = persistNewLearningTask(definition)
    // Only the notebook is replaced, rebuilt from the legacy entries.
    val imported = persisted.copy(notebook = LegacyNotebookConverter.convert(task, enteredValues, definition))
    saveLearningRecord(imported)
    // The mapping is saved after the record, so later calls find this task id at the lookup above.
    dao.save(
        DocumentEntity(
            "learningLegacyMap:$mapId",
            "learningLegacyMap",
            childId,
            json.encodeToString(String.serializer(), definition.id),
            familyScope,
        ),
    )
    return imported
}
