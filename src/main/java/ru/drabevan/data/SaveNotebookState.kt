/*
 * Saves a child's notebook state into the stored learning record after checking it against that
 * record, the definition and the entry plan NotebookEngine builds from it; any failed require
 * throws and nothing is written.
 */
package ru.drabevan.data

import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.NotebookEngine
import ru.drabevan.model.NotebookState
import ru.drabevan.model.TaskDefinition

internal suspend fun FamilyRepository.saveNotebookState(
  childId: String,
  definition: TaskDefinition,
  state: NotebookState,
) {
  val current = learningRecord(childId, definition.id)
  require(
    current.definition == definition && state.taskId == definition.id && current.notebook != null,
  )
  require(current.completionState == LearningCompletionState.EDITING) {
    "Задание уже завершено"
  }
  val plan = NotebookEngine.plan(definition)
  require(
    state.values.keys.all { it in plan.entryOrder } &&
      state.values.values.all { it == null || it in 0..9 },
  )
  require(
    state.errors in 0..10_000 && state.editHistory.size <= 100 &&
      state.attemptFingerprints.size <= 1_000,
  )
  // Hints are opened only through the repository: the incoming set must be a subset, and the
  // stored set is kept on save.
  require(state.openedHintIds.all { it in current.notebook.openedHintIds }) {
    "Откройте подсказку через репозиторий"
  }
  saveLearningRecord(
    current.copy(
      notebook = state.copy(openedHintIds = current.notebook.openedHintIds),
    ),
  )
}
