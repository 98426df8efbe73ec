/*
 * Records a math task's completion as the cell values that were submitted, with validatorVersion
 * defaulting to 1.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("math")
data class MathCompletionProof(
    override val taskId: String,
    override val validatorVersion: Int = 1,
    val values: List<CellValue>,
) : LearningCompletionProof
