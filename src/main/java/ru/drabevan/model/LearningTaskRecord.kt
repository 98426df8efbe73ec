/*
 * Holds one learning task as serializable data: its definition, optional notebook, game and
 * authority state, a completion state that starts as editing, and creation time.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningTaskRecord(
    val definition: TaskDefinition,
    val notebook: NotebookState? = null,
    val game: LearningGameState? = null,
    val authority: TaskAuthority? = null,
    val completionState: LearningCompletionState = LearningCompletionState.EDITING,
    val errorCode: String = "",
    val completionEventId: String = "",
    val createdAtMs: Long = 0L,
)
