/*
 * Holds one game screen's whole state as a single immutable, serializable value: the task
 * definition, learning progress, reward and hint amounts in cents, a clock, the robot board and
 * its run, and the choice and answer fields.
 */
package ru.drabevan.app

import kotlinx.serialization.Serializable
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.RobotBoard
import ru.drabevan.model.TaskDefinition

/**
 * Every property has a default, so GameUiState() gives a robot screen in the EDITING state with no
 * task, board or prices. Updates go through copy, and kotlinx.serialization needs every nested
 * type to be serializable too.
 */
@Serializable
data class GameUiState(
    val definition: TaskDefinition? = null,
    val learning: LearningGameState = LearningGameState(),
    val completionState: LearningCompletionState = LearningCompletionState.EDITING,
    val rewardCents: Long? = null,
    val hintPriceCents: Long? = null,
    val clockMinutesOfDay: Int = 0,
    val hintText: String = "",
    val kind: Screen = Screen.ROBOT,
    val board: RobotBoard? = null,
    val commands: List<String> = emptyList(),
    val path: List<Int> = emptyList(),
    val solved: Boolean = false,
    val feedback: String = "",
    val seed: Long = 0,
    val choices: List<String> = emptyList(),
    val selected: List<Int> = emptyList(),
    val answer: String = "",
    val expected: Int = 0,
    val question: String = ""
)
