/*
 * Defines a math task payload as an operation and mode over two integer operands, with notation
 * defaulting to a plain MathNotation().
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("math")
data class MathDefinition(
    val operation: Operation,
    val mode: MathMode,
    val left: Int,
    val right: Int,
    val notation: MathNotation = MathNotation(),
) : TaskPayload
