package ru.drabevan.model

private data class MathSolution(
    val plan: NotebookPlan,
    val expected: Map<String, Int>,
)
