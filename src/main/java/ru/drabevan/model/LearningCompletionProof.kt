/*
 * Serializable sealed contract for completion proofs carrying task id and validator version.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface LearningCompletionProof {
    val taskId: String
    val validatorVersion: Int
}
