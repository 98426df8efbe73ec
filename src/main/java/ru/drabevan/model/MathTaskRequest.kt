/*
 * Math task request whose defaults are notebook mode, level 1, default notation and no seed.
 */
package ru.drabevan.model

data class MathTaskRequest(
    val operation: Operation,
    val mode: MathMode = MathMode.NOTEBOOK,
    val level: Int = 1,
    val notation: MathNotation = MathNotation(),
    val seed: Int? = null,
)
