/*
 * Holds the server's view of the current learning day and week, and builds mission settings from
 * them.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Missing unclaimed lists decode as empty lists.
 */
@Serializable
data class LearningPeriods(
    val serverNowMs: Long,
    val timeZone: String,
    val currentDay: LearningDay,
    val currentWeek: LearningWeek,
    val earnedUnclaimedDays: List<LearningDay> = emptyList(),
    val earnedUnclaimedWeeks: List<LearningWeek> = emptyList(),
)

/**
 * Arguments are positional, so their order must match MissionSettings' constructor.
 */
fun LearningPeriods.frozenMissionSettings(): MissionSettings =
    MissionSettings(
        currentDay.definition.enabled,
        currentDay.definition.targets.pages,
        currentDay.definition.targets.math,
        currentDay.definition.targets.games,
        currentDay.definition.bonusCents,
        currentWeek.definition.bonusCents,
        currentWeek.definition.requiredDays,
    )
