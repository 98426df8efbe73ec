/*
 * Pairs a NotebookPlan with expected integer values keyed by string; visible only within its
 * module.
 */
package ru.drabevan.model

internal data class MathSolution(
    val plan: NotebookPlan,
    val expected: Map<String, Int>,
)
