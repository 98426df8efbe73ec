/*
 * Holds serializable learning settings; by default every Operation entry is allowed, remainders
 * are permitted and the game reward is zero cents.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningSettingsV2(
    val allowedOperations: Set<Operation> = Operation.entries.toSet(),
    val notation: MathNotation = MathNotation(),
    val allowRemainder: Boolean = true,
    val familyTimeZone: String = "Europe/Helsinki",
    val gameRewardCents: Long = 0,
    val learningV2Required: Boolean = false
)
