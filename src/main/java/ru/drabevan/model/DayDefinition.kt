/*
 * Serializable day record: date, time zone, millisecond bounds, targets, bonusCents and settings
 * version; enabled defaults to true.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class DayDefinition(
    val periodId: String,
    val date: String,
    val timeZone: String,
    val startsAtMs: Long,
    val endsAtMs: Long,
    val targets: LearningTargets,
    val bonusCents: Long,
    val settingsVersion: Int,
    val enabled: Boolean = true,
)
