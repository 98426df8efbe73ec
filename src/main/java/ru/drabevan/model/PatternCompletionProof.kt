/*
 * Serializable completion proof for a pattern task, holding the submitted answers; validator
 * version defaults to 1.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "pattern" is the type discriminator used when serializing polymorphically as
 * LearningCompletionProof.
 */
@Serializable
@SerialName("pattern")
data class PatternCompletionProof(
    override val taskId: String,
    val answers: List<String>,
    override val validatorVersion: Int = 1,
) : LearningCompletionProof
