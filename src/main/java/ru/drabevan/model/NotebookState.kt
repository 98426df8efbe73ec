/*
 * Immutable snapshot of one task's notebook progress, serializable with kotlinx.serialization;
 * every field is val, so updates need copy.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Only taskId lacks a default, so a fresh state needs just the task id.
 */
@Serializable
data class NotebookState(
    val taskId: String,
    val values: Map<String, Int?> = emptyMap(),
    val selectedCellId: String = "",
    val currentStepId: String = "",
    val openedHintIds: Set<String> = emptySet(),
    val attemptFingerprints: Set<String> = emptySet(),
    val editHistory: List<NotebookEdit> = emptyList(),
    val validStepIds: Set<String> = emptySet(),
    val errors: Int = 0,
    val readyToComplete: Boolean = false,
)
