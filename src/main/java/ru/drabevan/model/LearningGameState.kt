/*
 * Serializable learning state for one game; every field has a default, so LearningGameState()
 * gives an empty state.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningGameState(
    val proof: LearningCompletionProof? = null,
    val memory: MemoryState? = null,
    val hints: Set<String> = emptySet(),
    val errors: Int = 0
)
