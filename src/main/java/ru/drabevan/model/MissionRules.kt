/*
 * Pure rules that key progress by week and decide whether a day meets the mission settings.
 */
package ru.drabevan.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

object MissionRules {
    /**
     * The week key is the ISO date of that week's Monday, so a Monday maps to itself.
     */
    fun weekId(date: LocalDate): String =
        date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()

    /**
     * Always false when missions are disabled; otherwise the reading objective must be met and
     * each count must reach at least its target.
     */
    fun complete(day: DayProgress, settings: MissionSettings): Boolean =
        settings.enabled &&
            day.readingObjectiveMet &&
            day.pages >= settings.pages &&
            day.math >= settings.math &&
            day.games >= settings.games
}
