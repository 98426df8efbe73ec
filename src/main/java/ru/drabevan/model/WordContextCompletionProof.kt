/*
 * Serializable proof implementation carrying a task id, a nullable answer and a validator version
 * defaulting to 1, registered under the serial name "word_context".
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("word_context")
data class WordContextCompletionProof(override val taskId: String, val answer: String?, override val validatorVersion: Int = 1): LearningCompletionProof
