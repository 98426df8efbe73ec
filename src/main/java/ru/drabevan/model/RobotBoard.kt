/*
 * Serializable board with row-major cell indices: at size 4, cell 12 is row 12/4=3, column 0.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class RobotBoard(
    val id: String,
    val size: Int = 4,
    val start: Int = 12,   // нижний левый
    val goal: Int = 3,     // верхний правый
    val blocked: Set<Int>
)
