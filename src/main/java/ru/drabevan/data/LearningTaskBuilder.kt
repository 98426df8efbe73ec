/*
 * Builds and saves the learning task record for a generated definition, merging it with any record
 * already stored under the same child and definition key. A stored notebook, game state and
 * creation time are kept, and only the missing parts are created fresh.
 */
package ru.drabevan.data

import kotlinx.serialization.decodeFromString
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MemoryDefinition
import ru.drabevan.model.MemoryState
import ru.drabevan.model.NotebookEngine
import ru.drabevan.model.NotebookState
import ru.drabevan.model.TaskDefinition

internal suspend fun FamilyRepository.buildLearningTask(
    requestedScope: String,
    request: LearningGenerationRequest,
    definition: TaskDefinition,
    canonical: LearningTaskRecord,
): LearningTaskRecord {
    require(familyScope == requestedScope)
    val key = learningKey(request.childId, definition.id)
    val previous = dao.document(key, familyScope)?.payload?.let {
        json.decodeFromString<LearningTaskRecord>(it)
    }
    // Only math definitions get a notebook plan, and whether a plan exists decides if a notebook
    // or a game state is created.
    val plan = if (definition.payload is MathDefinition) NotebookEngine.plan(definition) else null
    val record = canonical.copy(
        notebook = previous?.notebook ?: plan?.let {
            // Selection starts at the plan's first entry cell and first step, or at empty strings
            // when the plan has none.
            NotebookState(definition.id, selectedCellId = it.entryOrder.firstOrNull().orEmpty(), currentStepId = it.steps.firstOrNull()?.id.orEmpty())
        },
        game = previous?.game ?: if (plan == null) {
            LearningGameState(memory = if (definition.payload is MemoryDefinition) MemoryState() else null)
        } else null,
        createdAtMs = previous?.createdAtMs ?: canonical.createdAtMs,
    )
    saveLearningRecord(record)
    return record
}
