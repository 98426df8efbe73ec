/*
 * Carries a serializable completion proof with optional hour and minute, a day offset defaulting
 * to zero and an ordered list of event ids.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name clock identifies this class whenever it is serialized polymorphically as a
 * LearningCompletionProof.
 */
@Serializable
@SerialName("clock")
data class ClockCompletionProof(
    override val taskId: String,
    override val validatorVersion: Int = 1,
    val hour: Int? = null,
    val minute: Int? = null,
    val dayOffset: Int = 0,
    val orderedEventIds: List<String> = emptyList(),
) : LearningCompletionProof
