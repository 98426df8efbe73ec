/*
 * Holds one immutable snapshot of a math exercise's screen state that kotlinx.serialization can
 * encode, except for the step validation.
 */
package ru.drabevan.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.MathTask
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.NotebookState
import ru.drabevan.model.StepValidation
import ru.drabevan.model.TaskDefinition

@Serializable
public data class MathUiState(
    val definition: TaskDefinition? = null,
    val plan: NotebookPlan? = null,
    val notebook: NotebookState = NotebookState(""),
    @Transient val validation: StepValidation? = null,
    val hintText: String = "",
    val hintId: String = "",
    val completionState: LearningCompletionState = LearningCompletionState.EDITING,
    val rewardCents: Long? = null,
    val hintPriceCents: Long? = null,
    val task: MathTask? = null,
    val values: Map<String, String> = emptyMap(),
    val selected: String = "",
    val hints: Set<Int> = emptySet(),
    val errors: Int = 0,
    val solved: Boolean = false,
    val feedback: String = "",
)
