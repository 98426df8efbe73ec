package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Описание недельного периода. */
@Serializable
data class WeekDefinition(
    val periodId: String,
    val startDate: String,
    val endDate: String,
    val timeZone: String,
    val startsAtMs: Long,
    val endsAtMs: Long,
    val requiredDays: Int,
    val bonusCents: Long,
    val settingsVersion: Int,
)
