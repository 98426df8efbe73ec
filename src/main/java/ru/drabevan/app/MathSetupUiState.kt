/*
 * Holds the serializable math setup choices, defaulting to addition in notebook mode with no
 * level.
 */
package ru.drabevan.app

import kotlinx.serialization.Serializable
import ru.drabevan.model.MathMode
import ru.drabevan.model.Operation

@Serializable
data class MathSetupUiState(
    val operation: Operation = Operation.ADD,
    val mode: MathMode = MathMode.NOTEBOOK,
    val level: Int? = null,
)
