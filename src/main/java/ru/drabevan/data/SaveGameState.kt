/*
 * Replaces the game state in a child's learning record after checking that the stored record
 * matches the definition, holds a game, is still editable and the new state is within bounds.
 */
package ru.drabevan.data

import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.TaskDefinition

internal suspend fun FamilyRepository.saveGameState(
  childId: String,
  definition: TaskDefinition,
  state: LearningGameState,
) {
  val current = learningRecord(childId, definition.id)
  require(current.definition == definition && current.game != null)
  require(current.completionState == LearningCompletionState.EDITING)
  require(state.errors in 0..10_000 && state.hints.size <= 100)
  // A state without a proof passes; a proof must name this task.
  require(state.proof?.taskId?.let { it == definition.id } ?: true)
  saveLearningRecord(current.copy(game = state))
}
