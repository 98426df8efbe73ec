/*
 * Holds the card matches made for one memory task, with a validator version that defaults to 1.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("memory")
data class MemoryCompletionProof(
    override val taskId: String,
    val matches: List<CardMatch>,
    override val validatorVersion: Int = 1
) : LearningCompletionProof
