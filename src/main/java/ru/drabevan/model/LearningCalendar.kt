/*
 * Builds the day and week period definitions that carry mission targets and bonus cents, keyed by
 * ISO date strings. Each method turns local date boundaries into epoch-millisecond start and end
 * instants in the given time zone. The end is the next period's first instant. A day uses its own
 * date as periodId, and a week uses its Monday.
 */
package ru.drabevan.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

object LearningCalendar {
    fun day(
        date: LocalDate,
        settings: MissionSettings,
        timeZone: String,
        settingsVersion: Int = 0,
    ): DayDefinition {
        // ZoneId.of throws for an unknown or malformed zone ID, so a bad timeZone fails before any
        // definition is built.
        val zone = ZoneId.of(timeZone)
        // endsAtMs is the next date's first local instant, so a day lasts 23 or 25 hours across
        // daylight-saving shifts.
        return DayDefinition(
            date = date.toString(),
            periodId = date.toString(),
            timeZone = timeZone,
            startsAtMs = date.atStartOfDay(zone).toInstant().toEpochMilli(),
            endsAtMs = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            targets = LearningTargets(settings.pages, settings.math, settings.games),
            bonusCents = settings.dayBonus,
            settingsVersion = settingsVersion,
            enabled = settings.enabled,
        )
    }

    fun week(
        date: LocalDate,
        settings: MissionSettings,
        timeZone: String,
        settingsVersion: Int = 0,
    ): WeekDefinition {
        // A Wednesday steps back two days to its Monday, and a Monday maps to itself.
        val start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // end is the following Monday, so endDate steps back one day to Sunday.
        val end = start.plusDays(7)
        val zone = ZoneId.of(timeZone)
        // periodId and startDate are both the Monday's ISO yyyy-MM-dd string.
        return WeekDefinition(
            periodId = start.toString(),
            startDate = start.toString(),
            endDate = end.minusDays(1).toString(),
            timeZone = timeZone,
            startsAtMs = start.atStartOfDay(zone).toInstant().toEpochMilli(),
            endsAtMs = end.atStartOfDay(zone).toInstant().toEpochMilli(),
            requiredDays = settings.weekDays,
            bonusCents = settings.weekBonus,
            settingsVersion = settingsVersion,
        )
    }
}
