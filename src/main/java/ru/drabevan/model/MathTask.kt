/*
 * Serializable record of one arithmetic task: its operands, answer text, hints and grid data of
 * cells, rows and division steps.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input, and then take zero, an empty list
 * or false.
 */
@Serializable
data class MathTask(
    val id: String,
    val operation: Operation,
    val left: Int,
    val right: Int,
    val answer: String,
    val remainder: Int = 0,
    val cells: List<DigitCell>,
    val answerRows: List<MathRow>,
    val divisionSteps: List<DivisionStep> = emptyList(),
    val columns: Int,
    val rows: Int,
    val hints: List<String>,
    val simple: Boolean = false,
)
